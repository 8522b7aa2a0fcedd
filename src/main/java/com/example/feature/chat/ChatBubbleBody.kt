/*
 * Lays out one chat message's content in a vertical column: the sender id for messages not from
 * the current user, then the message text in white, then a small dimmed timestamp on the right
 * edge.
 */
package com.example.feature.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.core.theme.LeloSecondary
import com.example.data.models.Message

/** Bubble content: sender (only for others' messages), text and timestamp. */
@Composable
internal fun ChatBubbleBody(isMe: Boolean, msg: Message) {
    Column(
        modifier = Modifier.padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The sender line and its spacer appear only when isMe is false, and the label shows the
        // raw senderId string rather than any looked-up name.
        if (!isMe) {
            Text(
                text = msg.senderId,
                color = LeloSecondary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelSmall
            )
            Spacer(Modifier.height(2.dp))
        }
        Text(
            text = msg.text,
            color = Color.White,
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(2.dp))
        // Alignment.End applies only to this child, so the timestamp sits at the column's trailing
        // edge while the other texts stay at Start; its white colour carries partial alpha to dim
        // it.
        Text(
            text = msg.timestamp,
            modifier = Modifier.align(Alignment.End),
            color = Color(0xAAFFFFFF),
            fontSize = 9.sp,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
