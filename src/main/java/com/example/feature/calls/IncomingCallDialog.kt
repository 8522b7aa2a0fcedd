/*
 * Shows an incoming call as a modal card with the caller's avatar and name, a line saying video or
 * voice, and Decline and Accept buttons. It holds no state: taps are only passed on to onReject
 * and onAccept, so whatever closes the dialog happens in the caller. Each button is a clickable
 * column with a 64dp colored circle around a slot icon and a label beneath.
 */
package com.example.feature.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.core.components.AbstractAvatar
import com.example.core.theme.LeloError
import com.example.core.theme.LeloSecondary
import com.example.core.theme.LeloSuccess
import com.example.data.socket.IncomingCallEvent

/**
 * The in-app prompt for a call. Back and outside taps do nothing: the call is answered only by
 * Accept or Decline.
 */
@Composable
fun IncomingCallDialog(
    event: IncomingCallEvent,
    onAccept: () -> Unit,
    onReject: () -> Unit
) {
    // Kept empty because the properties below already block back and outside taps; nothing else
    // here closes the dialog.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
    ) {
        // The test tag is on the card itself, so tests can find the whole dialog.
        Surface(
            shape = RoundedCornerShape(28.dp),
            color = MaterialTheme.colorScheme.surface,
            modifier = Modifier.testTag("incoming_call_dialog")
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Same seed as the placeholder user LeloApp builds for an unknown caller.
                AbstractAvatar(
                    displayName = event.callerName,
                    seedColor = event.callerName.hashCode(),
                    size = 72.dp
                )
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = event.callerName,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface
                )
                // Only the exact string "video" picks the video wording; "Video", "audio" or
                // anything else reads as a voice call.
                Text(
                    text = if (event.callType == "video") "Incoming video call" else "Incoming voice call",
                    style = MaterialTheme.typography.bodyMedium,
                    color = LeloSecondary
                )
                Spacer(modifier = Modifier.height(24.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly
                ) {
                    // Decline comes first, so it is on the left and Accept on the right;
                    // SpaceEvenly gives both equal gaps.
                    CallAnswerButton("Decline", LeloError, "decline_call_button", onReject, declineCallIcon)
                    CallAnswerButton("Accept", LeloSuccess, "accept_call_button", onAccept, acceptCallIcon)
                }
            }
        }
    }
}

/**
 * The circle and its label are one control, so either the icon's description or the label finds
 * it.
 */
@Composable
private fun CallAnswerButton(
    label: String,
    color: Color,
    tag: String,
    onClick: () -> Unit,
    icon: @Composable () -> Unit
) {
    // Role.Button makes accessibility services treat the column as a button, and the test tag sits
    // on the same clickable node.
    Column(
        modifier = Modifier
            .clickable(role = Role.Button, onClick = onClick)
            .testTag(tag),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // clip comes before background, so the color fills only the circle; in the other order it
        // would paint a square.
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(CircleShape)
                .background(color),
            contentAlignment = Alignment.Center
        ) {
            // The icon slot is drawn centred in the circle; its own size and tint come from the
            // slot.
            icon()
        }
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = label,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurface
        )
    }
}
