package com.example.feature.chat

import com.example.data.models.Message
import com.example.data.socket.SocketConnectionState

/**
 * State model for the UI.
 */
data class LocalChatUiState(
    val serverUrl: String = "http://10.99.70.133:3000",
    val userId: String = "user-a",
    val displayName: String = "Phone A",
    val roomId: String = "test-room-1",
    val connectionState: SocketConnectionState = SocketConnectionState.Disconnected,
    val messages: List<Message> = emptyList(),
    val isTyping: Boolean = false,
    val inputText: String = "",
    val isCheckingHealth: Boolean = false,
    val healthResult: String? = null
)
