/*
 * Draws a debug chat screen with a header showing the socket state, a scrolling settings panel, a
 * message list, an optional typing line and an input row. Every text field shows a uiState value,
 * so typed text appears only after the caller applies the change callback and recomposes with new
 * state. The settings panel and the message list split the height left over by the other rows
 * equally. An effect keyed on the message count scrolls the list as messages arrive.
 */
package com.example.feature.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.core.theme.LeloBorder
import com.example.core.theme.LeloError
import com.example.core.theme.LeloPrimary
import com.example.core.theme.LeloSuccess
import com.example.data.models.Message
import com.example.data.socket.SocketConnectionState

/**
 * Two-device test chat over the local backend: connection settings, presets, health check and a
 * room chat. All state lives in [LocalChatUiState]; every change goes back through a callback.
 */
@Composable
fun LocalLiveChatScreen(
    uiState: LocalChatUiState,
    onBack: () -> Unit,
    onServerUrlChange: (String) -> Unit,
    onUserIdChange: (String) -> Unit,
    onUserNameChange: (String) -> Unit,
    onRoomIdChange: (String) -> Unit,
    onPresetSelect: (Boolean) -> Unit,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
    onCheckHealth: () -> Unit,
    onMessageInputChange: (String) -> Unit,
    onSendMessage: () -> Unit,
    onClearMessages: () -> Unit
) {
    // The state is remembered across recompositions so the scroll position survives state updates.
    // It is shared by the LaunchedEffect below and the LazyColumn.
    val listState = rememberLazyListState()

    // Keyed on the count, so it reruns when a message is added or the list is cleared, but not
    // when an existing message changes in place. A new key cancels any scroll still running and
    // starts another.
    LaunchedEffect(uiState.messages.size) {
        scrollToLastMessage(uiState, listState)
    }

    val state = uiState.connectionState
    // Connecting counts as active so the button offers Disconnect while a connect is pending;
    // Disconnected and Error both show Connect.
    val isActive = state is SocketConnectionState.Connected || state is SocketConnectionState.Connecting
    // Used as an expression with no else branch, so the compiler requires every
    // SocketConnectionState case, and a new state type will not compile until it gets text here.
    // For example, Connected with socketId "abc" shows "Connected (abc)".
    val stateText = when (state) {
        is SocketConnectionState.Connecting -> "Connecting…"
        is SocketConnectionState.Connected -> "Connected (${state.socketId})"
        is SocketConnectionState.Disconnected -> "Disconnected"
        is SocketConnectionState.Error -> "Error: ${state.reason}"
    }
    // Only Connected and Error get distinct colors; Connecting and Disconnected share the muted
    // onSurfaceVariant.
    val stateColor = when (state) {
        is SocketConnectionState.Connected -> LeloSuccess
        is SocketConnectionState.Error -> LeloError
        else -> MaterialTheme.colorScheme.onSurfaceVariant
    }

    // Status-bar and navigation-bar padding keep the header and the input row clear of the system
    // bars when the app draws edge to edge.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .testTag("local_live_chat_screen")
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Reuses the shared back-icon lambda, so the same instance is passed on every
            // recomposition.
            IconButton(onClick = onBack, content = ChatScreenSlots.backIcon)
            // weight(1f) gives the title column the width left in the row after the back button.
            Column(modifier = Modifier.weight(1f)) {
                Text("Local live chat", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Text(stateText, color = stateColor, style = MaterialTheme.typography.labelSmall)
            }
        }

        // Settings: scrolls on its own so the message list keeps its share of a small screen.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Phone A passes true and Phone B passes false to onPresetSelect; which values each
            // preset fills in is decided by the caller.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { onPresetSelect(true) }) { Text("Phone A") }
                OutlinedButton(onClick = { onPresetSelect(false) }) { Text("Phone B") }
            }
            // singleLine keeps Enter from inserting a newline, so URLs and ids stay on one line.
            OutlinedTextField(
                value = uiState.serverUrl,
                onValueChange = onServerUrlChange,
                label = { Text("Server URL") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = uiState.userId,
                onValueChange = onUserIdChange,
                label = { Text("User ID") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = uiState.displayName,
                onValueChange = onUserNameChange,
                label = { Text("Display name") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = uiState.roomId,
                onValueChange = onRoomIdChange,
                label = { Text("Room ID") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Disabled while a check is running, so no second health request can be started
                // here until isCheckingHealth turns false.
                OutlinedButton(onClick = onCheckHealth, enabled = !uiState.isCheckingHealth) {
                    Text(if (uiState.isCheckingHealth) "Checking…" else "Check health")
                }
                // The two buttons swap on isActive, so only one of Connect and Disconnect exists
                // at a time.
                if (isActive) {
                    Button(
                        onClick = onDisconnect,
                        colors = ButtonDefaults.buttonColors(containerColor = LeloError)
                    ) { Text("Disconnect") }
                } else {
                    Button(
                        onClick = onConnect,
                        colors = ButtonDefaults.buttonColors(containerColor = LeloPrimary)
                    ) { Text("Connect") }
                }
            }
            // Nothing is drawn while healthResult is null; any string, even an empty one, gets a
            // Text tagged for tests.
            uiState.healthResult?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, modifier = Modifier.testTag("health_result"))
            }
        }

        // Also uses weight(1f), so with the settings column it splits the height left after the
        // header, typing line and input row; for example, 600.dp left over gives each 300.dp.
        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // The key lambda reads each Message.id. If those keys reach LazyColumn unchanged, ids
            // must be unique in the list, because LazyColumn throws on duplicate keys. Stable keys
            // keep item state attached to the right message as the list changes.
            items(
                count = uiState.messages.size,
                key = ItemKeyLookup({ (it as Message).id }, uiState.messages),
                contentType = ItemContentTypeLookup(DefaultContentType, uiState.messages)
            ) { index ->
                val msg = uiState.messages[index]
                // The literal senderId "system" marks status lines, which are centered with no
                // bubble. Any other sender, including one with an empty id, gets a bubble.
                if (msg.senderId == "system") {
                    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        MessageSubtext(msg)
                    }
                } else {
                    // CenterEnd and CenterStart follow layout direction, so your own messages sit
                    // on the trailing side even in right-to-left locales.
                    Box(
                        modifier = Modifier.fillMaxWidth(),
                        contentAlignment = if (msg.isFromMe) Alignment.CenterEnd else Alignment.CenterStart
                    ) {
                        // widthIn caps a bubble at 280.dp while still letting short messages
                        // shrink to fit their text.
                        Surface(
                            shape = RoundedCornerShape(12.dp),
                            color = if (msg.isFromMe) LeloPrimary else LeloBorder,
                            modifier = Modifier.widthIn(max = 280.dp)
                        ) {
                            ChatBubbleBody(isMe = msg.isFromMe, msg = msg)
                        }
                    }
                }
            }
        }

        // The typing line takes height only while shown, which shrinks the two weighted sections
        // above it.
        if (uiState.isTyping) {
            Text(
                "typing…",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(horizontal = 16.dp)
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // weight(1f) gives the field all the row width left after Send and Clear.
            OutlinedTextField(
                value = uiState.inputText,
                onValueChange = onMessageInputChange,
                placeholder = { Text("Message") },
                singleLine = true,
                modifier = Modifier.weight(1f)
            )
            // Send has no enabled condition, so it stays tappable whatever the input text or
            // connection state.
            Button(
                onClick = onSendMessage,
                colors = ButtonDefaults.buttonColors(containerColor = LeloPrimary)
            ) { Text("Send") }
            TextButton(onClick = onClearMessages) { Text("Clear") }
        }
    }
}
