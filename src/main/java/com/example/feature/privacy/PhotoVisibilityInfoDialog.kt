/*
 * Shows a Material 3 alert dialog whose icon, body text and confirm label all switch on the single
 * isEnabled flag passed in by the caller. The dialog keeps no state of its own: the caller holds
 * the setting, receives the negated value through onToggle, and closes the dialog when onDismiss
 * is called. Tapping outside or pressing the text button only dismisses, so the setting stays
 * unchanged.
 */
package com.example.feature.privacy

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.core.theme.LeloPrimary

/**
 * Dialog about profile photo visibility. Confirming flips the current
 * setting and closes the dialog.
 */
@Composable
fun PhotoVisibilityInfoDialog(
    isEnabled: Boolean,
    onToggle: (Boolean) -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = {
            Icon(
                imageVector = if (isEnabled) Icons.Filled.Visibility else Icons.Filled.VisibilityOff,
                contentDescription = null,
                tint = LeloPrimary,
                modifier = Modifier.size(32.dp)
            )
        },
        title = { Text("Profile photos") },
        text = {
            Column {
                // The body uses the same isEnabled flag as the icon, so the Visibility icon always
                // appears with the first text and VisibilityOff with the second.
                Text(
                    if (isEnabled)
                        "Photos are visible in discovery (your preference is on). When off, photos stay hidden until you have at least one active subscription."
                    else
                        "Photos are hidden from discovery until you have at least one active subscription. You can turn this info dialog off here — your subscription payments are still required for real accounts."
                )
            }
        },
        confirmButton = {
            Button(
                modifier = Modifier.testTag("toggle_photo_visibility_confirm"),
                colors = ButtonDefaults.buttonColors(containerColor = LeloPrimary),
                onClick = {
                    onToggle(!isEnabled)
                    onDismiss()
                }
            ) {
                // The label names what the confirm click does: with isEnabled true it reads Turn
                // OFF Photos, and onToggle receives false.
                Text(if (isEnabled) "Turn OFF Photos" else "Enable Photo Demo")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // This label is fixed and does not change with isEnabled; its click only calls
                // onDismiss.
                Text("Keep photos off & Cancel")
            }
        }
    )
}
