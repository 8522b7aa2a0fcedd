/*
 * Runs a local chat screen. It merges four socket streams (connection state, incoming messages,
 * room join/leave events and peer typing) into one LocalChatUiState flow, and passes user actions
 * back to the socket. The server URL, user id, display name and room are kept in that state, and
 * connect() reads them only when it is called. A separate OkHttp client calls the server's health
 * endpoint on the IO dispatcher and writes the outcome into the same state. Connection changes and
 * room events add system messages to the same list that holds chat traffic.
 */
package com.example.feature.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.models.Message
import com.example.data.repository.MockLeloRepository
import com.example.data.models.MessageDeliveryStatus
import com.example.data.models.MessageType
import com.example.data.socket.LocalChatSocket
import com.example.data.socket.SocketConnectionState
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class LocalChatViewModel(
    private val socketService: LocalChatSocket = LocalChatSocket()
) : ViewModel() {

    /**
     * The starting server URL is read once from the current preferences value. Later preference
     * changes are not observed here.
     */
    private val _uiState = MutableStateFlow(LocalChatUiState(serverUrl = MockLeloRepository.preferences.value.currentServerUrl))
    val uiState: StateFlow<LocalChatUiState> = _uiState.asStateFlow()

    /**
     * The 4-second connect and read timeouts limit how long a health check against an unreachable
     * host can take. A timeout ends up in the catch branch's "Failed to reach" text.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(4, TimeUnit.SECONDS)
        .build()

    init {
        // Collect socket state flows and reflect them in our unified UI state
        viewModelScope.launch {
            socketService.connectionState.collect { connState ->
                _uiState.update { it.copy(connectionState = connState) }

                // Push a system chat message for connection changes
                if (connState is SocketConnectionState.Connected) {
                    // The name and room come from the state at the moment Connected arrives. If
                    // they were edited after connect(), this message shows the edited values.
                    addSystemMessage("Connected to ${connState.serverUrl} as ${_uiState.value.displayName} in [${_uiState.value.roomId}]")
                } else if (connState is SocketConnectionState.Disconnected) {
                    addSystemMessage("Disconnected from backend.")
                } else if (connState is SocketConnectionState.Error) {
                    addSystemMessage("Connection error: ${connState.reason}")
                }
            }
        }

        // Listen to message stream, skipping messages already in the list
        viewModelScope.launch {
            socketService.incomingMessages.collect { incomingMsg ->
                _uiState.update { state ->
                    val alreadyHasMsg = state.messages.any { it.id == incomingMsg.id }
                    if (alreadyHasMsg) {
                        state
                    } else {
                        state.copy(messages = state.messages + incomingMsg)
                    }
                }
            }
        }

        // Listen to peer room events
        viewModelScope.launch {
            socketService.roomEvents.collect { event ->
                val text = if (event.isJoined) {
                    "${event.displayName} joined the test room"
                } else {
                    "${event.displayName} left the test room"
                }
                addSystemMessage(text)
            }
        }

        // Listen to peer typing
        viewModelScope.launch {
            socketService.peerTypingState.collect { isTyping ->
                _uiState.update { it.copy(isTyping = isTyping) }
            }
        }
    }

    fun updateServerUrl(url: String) {
        // Clearing healthResult keeps a result for the previous URL from showing next to the new
        // one.
        _uiState.update { it.copy(serverUrl = url, healthResult = null) }
    }

    fun updateUserId(userId: String) {
        _uiState.update { it.copy(userId = userId) }
    }

    fun updateDisplayName(name: String) {
        _uiState.update { it.copy(displayName = name) }
    }

    fun updateRoomId(roomId: String) {
        _uiState.update { it.copy(roomId = roomId) }
    }

    /**
     * Each text change sends a typing event. Empty or whitespace-only text sends false.
     */
    fun updateInputText(text: String) {
        _uiState.update { it.copy(inputText = text) }
        // Trigger typing event on socket
        socketService.sendTyping(text.isNotBlank())
    }

    /**
     * Both presets use room "test-room-1", so the two devices join the same room and differ only
     * in user id and name.
     */
    fun selectPreset(isPhoneA: Boolean) {
        if (isPhoneA) {
            _uiState.update {
                it.copy(
                    userId = "user-a",
                    displayName = "Phone A",
                    roomId = "test-room-1"
                )
            }
        } else {
            _uiState.update {
                it.copy(
                    userId = "user-b",
                    displayName = "Phone B",
                    roomId = "test-room-1"
                )
            }
        }
    }

    fun connect() {
        val state = _uiState.value
        socketService.connect(
            serverUrl = state.serverUrl,
            userId = state.userId,
            displayName = state.displayName,
            roomId = state.roomId
        )
    }

    fun disconnect() {
        socketService.disconnect()
    }

    fun sendMessage() {
        // The trimmed text is what gets sent: " hi " sends "hi". Whitespace-only input returns
        // without sending.
        val text = _uiState.value.inputText.trim()
        if (text.isEmpty()) return

        // The input is cleared only when the socket reports success; otherwise the text stays for
        // another try. This method does not add the message to the list. It appears only if it
        // arrives through incomingMessages.
        val sent = socketService.sendMessage(text)
        if (sent) {
            _uiState.update { it.copy(inputText = "") }
            // Send typing false
            socketService.sendTyping(false)
        }
    }

    fun checkServerHealth() {
        val currentUrl = _uiState.value.serverUrl.trim().removeSuffix("/")
        val healthUrl = if (currentUrl.endsWith("/health")) currentUrl else "$currentUrl/health"

        _uiState.update { it.copy(isCheckingHealth = true, healthResult = null) }

        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                try {
                    val request = Request.Builder().url(healthUrl).build()
                    // use closes the response. The body is cut to 60 characters, and "..." is
                    // appended even when the body is shorter.
                    httpClient.newCall(request).execute().use { response ->
                        if (response.isSuccessful) {
                            val responseBody = response.body?.string() ?: ""
                            "Reachable: 200 OK (${responseBody.take(60)}...)"
                        } else {
                            "HTTP Error: ${response.code} ${response.message}"
                        }
                    }
                } catch (e: Exception) {
                    "Failed to reach laptop: ${e.localizedMessage ?: e.javaClass.simpleName}"
                }
            }
            _uiState.update { it.copy(isCheckingHealth = false, healthResult = result) }
        }
    }

    fun clearMessages() {
        _uiState.update { it.copy(messages = emptyList()) }
    }

    private fun addSystemMessage(text: String) {
        // The id combines the millisecond time with 4 random UUID characters, so system messages
        // added in the same millisecond usually get different ids. System messages skip the
        // duplicate check.
        val sysMsg = Message(
            id = "sys_${System.currentTimeMillis()}_${UUID.randomUUID().toString().take(4)}",
            senderId = "system",
            text = text,
            timestamp = "Just now",
            isFromMe = false,
            messageType = MessageType.TEXT,
            deliveryStatus = MessageDeliveryStatus.READ
        )
        _uiState.update { it.copy(messages = it.messages + sysMsg) }
    }

    /**
     * The socket is disconnected here. The collectors stop when viewModelScope is cancelled.
     */
    override fun onCleared() {
        super.onCleared()
        socketService.disconnect()
    }
}
