package com.example.feature.inbox

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Badge
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.core.components.AbstractAvatar
import com.example.core.theme.LeloPrimary
import com.example.data.models.Conversation
import com.example.data.models.MessageDeliveryStatus
import com.example.data.models.UserPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun InboxScreen(
    conversations: List<Conversation>,
    preferences: UserPreferences,
    onOpenChat: (Conversation) -> Unit
) {
    var query by rememberSaveable { mutableStateOf("") }
    val shown = conversations.filter { it.participant.displayName.contains(query.trim(), ignoreCase = true) }

    Column(modifier = Modifier.fillMaxSize()) {
        Text(
            text = "Inbox",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
        )
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            leadingIcon = InboxScreenSlots.searchIcon,
            placeholder = InboxScreenSlots.searchPlaceholder,
            singleLine = true,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .testTag("inbox_search")
        )

        if (conversations.isEmpty()) {
            Text(
                text = "No conversations yet",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(16.dp)
            )
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("inbox_list")
            ) {
                items(shown, key = { it.id }) { conv ->
                    ConversationRow(conv, onClick = { onOpenChat(conv) })
                    HorizontalDivider()
                }
            }
        }
    }
}

@Composable
private fun ConversationRow(conv: Conversation, onClick: () -> Unit) {
    val last = conv.lastMessage
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .testTag("conversation_${conv.id}"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AbstractAvatar(displayName = conv.participant.displayName, seedColor = conv.participant.avatarSeed, size = 48.dp)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                conv.participant.displayName,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = if (conv.unreadCount > 0) FontWeight.Bold else FontWeight.Normal
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (last.isFromMe) {
                    val (icon, label) = when (last.deliveryStatus) {
                        MessageDeliveryStatus.SENDING -> Icons.Filled.Schedule to "Sending"
                        MessageDeliveryStatus.SENT -> Icons.Filled.Done to "Sent"
                        MessageDeliveryStatus.DELIVERED -> Icons.Filled.DoneAll to "Delivered"
                        MessageDeliveryStatus.READ -> Icons.Filled.DoneAll to "Read"
                    }
                    Icon(
                        icon,
                        contentDescription = label,
                        modifier = Modifier.size(16.dp),
                        tint = if (last.deliveryStatus == MessageDeliveryStatus.READ) LeloPrimary else MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Spacer(Modifier.width(4.dp))
                }
                Text(
                    last.text,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(conv.updatedAt)),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            if (conv.unreadCount > 0) {
                Badge(containerColor = LeloPrimary, modifier = Modifier.testTag("unread_${conv.id}")) {
                    Text("${conv.unreadCount}")
                }
            }
        }
    }
}
