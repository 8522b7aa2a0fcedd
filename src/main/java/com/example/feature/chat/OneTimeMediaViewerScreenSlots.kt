/*
 * Defines two stateless composable lambdas that fit any slot typed @Composable () -> Unit: a white
 * close icon whose spoken label says closing also expires the media, and a row that pairs a shield
 * icon with a two-line notice that saving is disabled. Because they are stored as values rather
 * than declared as functions, callers can pass them straight into slot parameters, with no call
 * order to keep.
 */
package com.example.feature.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.core.theme.LeloSecondary

object OneTimeMediaViewerScreenSlots {

    /**
     * The content description is the only text screen readers get for this icon, so it has to keep
     * naming the expire effect.
     */
    internal val closeAndExpireIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Close and expire",
            tint = Color.White
        )
    }

    internal val antiSaveNotice: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The shield is decorative, so its description is null and the text beside it carries
            // the meaning.
            Icon(
                imageVector = Icons.Default.Shield,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = LeloSecondary
            )
            Spacer(modifier = Modifier.width(10.dp))
            Column {
                Text(
                    text = "Anti-Save Protection: Active",
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelMedium
                )
                Text(
                    text = "Sender has disabled media saving. Screenshot capture is blocked and media expires immediately.",
                    color = Color(0xDDFFFFFF),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
