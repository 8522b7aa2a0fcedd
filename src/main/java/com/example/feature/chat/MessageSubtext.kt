/*
 * Renders only a message's text, without sender or timestamp, in 11sp type and the theme's
 * onSurfaceVariant colour, padded 10dp horizontally and 4dp vertically; the explicit fontSize
 * overrides the size from the labelSmall style.
 */
package com.example.feature.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.models.Message

/**
 * Message text shown compact and muted.
 */
@Composable
internal fun MessageSubtext(msg: Message) {
    Text(
        text = msg.text,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 11.sp,
        style = MaterialTheme.typography.labelSmall
    )
}
