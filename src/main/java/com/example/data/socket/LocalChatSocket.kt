/*
 * Wraps a Socket.IO client connection to a chat server: it turns named server events into Kotlin
 * flows and sends outgoing chat, typing, receipt, call-signaling and media events. connect() first
 * tears down any previous socket, stores the trimmed identity and room, registers every listener
 * and then starts connecting; each successful connect joins currentRoomId. Incoming JSON payloads
 * are parsed and pushed to shared or state flows from coroutines launched in scope, except media
 * chunks, which are pushed with tryEmit straight from the socket callback. Outgoing methods read
 * the shared socket field and the current identity fields, and each returns silently when there is
 * no socket, some also when it is not connected. disconnect() removes all listeners and resets the
 * connection and typing state.
 */
package com.example.data.socket

import android.util.Log
import com.example.data.models.Message
import com.example.data.models.MessageDeliveryStatus
import com.example.data.models.MessageType
import io.socket.client.IO
import io.socket.client.Socket
import java.net.URI
import java.net.URLEncoder
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Flow updates from socket callbacks go through scope, so collectors see them on that scope's
 * dispatcher, which is Main by default.
 */
class LocalChatSocket(
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)
) {
    /**
     * Replaced on every connect() and set to null by disconnect(); each outgoing method reads it
     * once into a local before using it.
     */
    private var socket: Socket? = null
    private val tag = "LocalChatSocket"

    // Real-time connection state tracker
    private val _connectionState = MutableStateFlow<SocketConnectionState>(SocketConnectionState.Disconnected)
    /**
     * Goes to Connecting inside connect(), then to Connected, Disconnected or Error from the
     * socket listeners or from the catch block in connect().
     */
    val connectionState: StateFlow<SocketConnectionState> = _connectionState.asStateFlow()

    // Listeners for receiving custom socket events from peer
    private val _incomingMessages = MutableSharedFlow<Message>(extraBufferCapacity = 64)
    /**
     * No replay, so a message emitted while nobody collects is lost; with collectors, a full
     * 64-slot buffer suspends the launched coroutine rather than dropping.
     */
    val incomingMessages: SharedFlow<Message> = _incomingMessages.asSharedFlow()
    
    private val _roomEvents = MutableSharedFlow<RoomMemberEvent>(extraBufferCapacity = 32)
    val roomEvents: SharedFlow<RoomMemberEvent> = _roomEvents.asSharedFlow()

    // Dynamic typing indicator shared state
    private val _peerTypingState = MutableStateFlow(false)
    /**
     * One flag shared across all peers: the last typing event from any non-local sender decides
     * it, and disconnect() resets it to false.
     */
    val peerTypingState: StateFlow<Boolean> = _peerTypingState.asStateFlow()
    
    private val _typingEvents = MutableSharedFlow<TypingEvent>(extraBufferCapacity = 32)
    val typingEvents: SharedFlow<TypingEvent> = _typingEvents.asSharedFlow()
    
    private val _messageStatusUpdates = MutableSharedFlow<MessageStatusUpdateEvent>(extraBufferCapacity = 32)
    val messageStatusUpdates: SharedFlow<MessageStatusUpdateEvent> = _messageStatusUpdates.asSharedFlow()

    private val _messagesReadEvents = MutableSharedFlow<MessagesReadEvent>(extraBufferCapacity = 32)
    val messagesReadEvents: SharedFlow<MessagesReadEvent> = _messagesReadEvents.asSharedFlow()

    private val _oneTimeExpiredEvents = MutableSharedFlow<String>(extraBufferCapacity = 32)
    val oneTimeExpiredEvents: SharedFlow<String> = _oneTimeExpiredEvents.asSharedFlow()

    // Video & Voice Call Signaling Listeners
    private val _incomingCalls = MutableSharedFlow<IncomingCallEvent>(extraBufferCapacity = 16)
    val incomingCalls: SharedFlow<IncomingCallEvent> = _incomingCalls.asSharedFlow()

    private val _callAccepted = MutableSharedFlow<CallAcceptedEvent>(extraBufferCapacity = 16)
    val callAccepted: SharedFlow<CallAcceptedEvent> = _callAccepted.asSharedFlow()

    private val _callRejected = MutableSharedFlow<CallRejectedEvent>(extraBufferCapacity = 16)
    val callRejected: SharedFlow<CallRejectedEvent> = _callRejected.asSharedFlow()

    private val _callEnded = MutableSharedFlow<CallEndedEvent>(extraBufferCapacity = 16)
    val callEnded: SharedFlow<CallEndedEvent> = _callEnded.asSharedFlow()

    // Media Stream Chunks Listeners
    private val _audioChunks = MutableSharedFlow<String>(extraBufferCapacity = 256, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    /**
     * DROP_OLDEST means tryEmit never fails; once 256 chunks sit unconsumed, each new chunk
     * discards the oldest.
     */
    val audioChunks: SharedFlow<String> = _audioChunks.asSharedFlow()

    private val _videoFrames = MutableSharedFlow<String>(extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val videoFrames: SharedFlow<String> = _videoFrames.asSharedFlow()

    // Tracked connection settings
    var currentServerUrl: String = ""
        private set
    /**
     * These defaults stay in effect until connect() overwrites them; joinRoom() also rewrites
     * currentRoomId.
     */
    var currentUserId: String = "user-a"
        private set
    var currentDisplayName: String = "Phone A"
        private set
    var currentRoomId: String = "test-room-1"
        private set

    /**
     * Establish connection to local server.
     */
    fun connect(serverUrl: String, userId: String, displayName: String, roomId: String) {
        // Stop existing socket first
        disconnect()

        currentServerUrl = serverUrl.trim().removeSuffix("/")
        currentUserId = userId.trim()
        currentDisplayName = displayName.trim()
        currentRoomId = roomId.trim()

        // Set before the socket is built, so observers see Connecting even when URI parsing below
        // throws and the state jumps straight to Error.
        _connectionState.value = SocketConnectionState.Connecting
        Log.d(tag, "Connecting to $currentServerUrl as $currentDisplayName ($currentUserId) in room $currentRoomId")

        try {
            val options = IO.Options().apply {
                // forceNew gives this socket its own manager. Up to 5 reconnects are tried, 1.5 s
                // apart, each with a 10 s connect timeout, and EVENT_CONNECT fires again after a
                // successful reconnect, which re-joins the room.
                forceNew = true
                reconnection = true
                reconnectionAttempts = 5
                reconnectionDelay = 1500
                timeout = 10000
                // The identity goes to the server twice: in the handshake query string and in the
                // auth map. The client decodes the query before sending it, so each value is encoded.
                query = "userId=${URLEncoder.encode(currentUserId, "UTF-8")}&displayName=${URLEncoder.encode(currentDisplayName, "UTF-8")}"
                // The auth map carries the same raw, unencoded identity values as the query
                // string.
                auth = mapOf(
                    "userId" to currentUserId,
                    "displayName" to currentDisplayName
                )
            }

            // URI.create throws on a malformed URL; the catch at the end of connect() turns that
            // into an Error state.
            socket = IO.socket(URI.create(currentServerUrl), options)
            // The listeners below capture this local instance, so they keep referring to the
            // socket they were registered on even after the field is reassigned.
            val activeSocket = socket!!

            // 1. connection listener
            activeSocket.on(Socket.EVENT_CONNECT) { args ->
                val sId = activeSocket.id() ?: "connected"
                Log.i(tag, "Connected to backend socket ID: $sId")
                // joinRoom runs after the state update on the scope's dispatcher; it emits only if
                // the socket still reports connected at that moment.
                scope.launch {
                    _connectionState.value = SocketConnectionState.Connected(sId, currentServerUrl)
                    joinRoom(currentRoomId)
                }
            }

            // 2. disconnect listener
            activeSocket.on(Socket.EVENT_DISCONNECT) { args ->
                val reason = args.firstOrNull()?.toString() ?: "unknown"
                Log.w(tag, "Disconnected from socket. Reason: $reason")
                scope.launch {
                    _connectionState.value = SocketConnectionState.Disconnected
                }
            }

            // 3. connect_error listener
            activeSocket.on(Socket.EVENT_CONNECT_ERROR) { args ->
                val err = args.firstOrNull()?.toString()
                    ?: "Network error connecting to $currentServerUrl"
                Log.e(tag, "Connection error: $err")
                scope.launch {
                    _connectionState.value = SocketConnectionState.Error(err)
                }
            }

            // 4. received message listener
            activeSocket.on("receive_message") { args ->
                val payload = args.firstOrNull() as? JSONObject ?: return@on
                // Both message event names feed the same parser, so the server may use either.
                handleIncomingMessage(payload)
            }

            // 4b. also listen for incoming_message
            activeSocket.on("incoming_message") { args ->
                val payload = args.firstOrNull() as? JSONObject ?: return@on
                handleIncomingMessage(payload)
            }

            // 5. user joined room listener
            activeSocket.on("user_joined") { args ->
                val payload = args.firstOrNull() as? JSONObject ?: return@on
                // displayName falls back to userId, roomId to the local room, and timestamp to an
                // empty string.
                val uId = payload.optString("userId", "unknown")
                val dName = payload.optString("displayName", uId)
                val rId = payload.optString("roomId", currentRoomId)
                val ts = payload.optString("timestamp", "")
                scope.launch {
                    // The true flag marks a join; the user_left listener emits the same event type
                    // with false.
                    _roomEvents.emit(RoomMemberEvent(rId, uId, dName, true, ts))
                }
            }

            // 6. user left room listener
            activeSocket.on("user_left") { args ->
                val payload = args.firstOrNull() as? JSONObject ?: return@on
                val uId = payload.optString("userId", "unknown")
                val dName = payload.optString("displayName", uId)
                val rId = payload.optString("roomId", currentRoomId)
                val ts = payload.optString("timestamp", "")
                scope.launch {
                    _roomEvents.emit(RoomMemberEvent(rId, uId, dName, false, ts))
                }
            }

            // 7. user typing listener
            activeSocket.on("user_typing") { args ->
                val payload = args.firstOrNull() as? JSONObject ?: return@on
                val roomId = payload.optString("roomId", currentRoomId)
                // senderId is read first and userId is the fallback, matching sendTyping, which
                // writes both keys.
                val sender = payload.optString("senderId", payload.optString("userId", ""))
                val senderName = payload.optString("senderName", "")
                val isTyping = payload.optBoolean("isTyping", false)

                // Filter out typing events from the local user
                if (sender == currentUserId || sender.isBlank()) return@on

                scope.launch {
                    // The shared boolean is updated before the per-sender event is emitted.
                    _peerTypingState.value = isTyping
                    _typingEvents.emit(TypingEvent(roomId, sender, senderName, isTyping))
                }
            }
            
            // 8. Message status changed listener
            activeSocket.on("message_status_updated") { args ->
                val payload = args.firstOrNull() as? JSONObject ?: return@on
                val messageId = payload.optString("messageId", "")
                val statusStr = payload.optString("status", "DELIVERED")
                
                // A missing status counts as "DELIVERED"; any other unknown string, for example
                // "FAILED", maps to SENT.
                val status = when (statusStr) {
                    "READ" -> MessageDeliveryStatus.READ
                    "DELIVERED" -> MessageDeliveryStatus.DELIVERED
                    else -> MessageDeliveryStatus.SENT
                }
                
                // Updates without a message id are ignored.
                if (messageId.isNotBlank()) {
                    scope.launch {
                        _messageStatusUpdates.emit(MessageStatusUpdateEvent(messageId, status))
                    }
                }
            }
            
            // 9. Messages read listener
            activeSocket.on("messages_read") { args ->
                val payload = args.firstOrNull() as? JSONObject ?: return@on
                // Missing ids become empty strings, and the event is emitted even then.
                val readerId = payload.optString("readerId", "")
                val senderId = payload.optString("senderId", "")
                scope.launch {
                    _messagesReadEvents.emit(MessagesReadEvent(readerId, senderId))
                }
            }
            
            // 10. One-time expired listener
            activeSocket.on("one_time_expired") { args ->
                val payload = args.firstOrNull() as? JSONObject ?: return@on
                // optString with no default returns an empty string for a missing key, which the
                // blank check below rejects.
                val messageId = payload.optString("messageId")
                if (!messageId.isNullOrBlank()) {
                    scope.launch {
                        _oneTimeExpiredEvents.emit(messageId)
                    }
                }
            }

            // 11. Incoming custom call signaling listeners
            activeSocket.on("incoming_call") { args ->
                val payload = args.firstOrNull() as? JSONObject ?: return@on
                // A missing callerId becomes an empty string, and callerName then falls back to
                // that same value; callType defaults to "audio".
                val callerId = payload.optString("callerId")
                val callerName = payload.optString("callerName", callerId)
                val calleeId = payload.optString("calleeId")
                val callType = payload.optString("callType", "audio")
                val roomId = payload.optString("roomId")

                Log.i(tag, "Incoming $callType call from $callerName ($callerId) in room $roomId")
                scope.launch {
                    _incomingCalls.emit(IncomingCallEvent(callerId, callerName, calleeId, callType, roomId))
                }
            }

            activeSocket.on("call_accepted") { args ->
                val payload = args.firstOrNull() as? JSONObject ?: return@on
                val callerId = payload.optString("callerId")
                val calleeId = payload.optString("calleeId")
                val roomId = payload.optString("roomId")

                Log.i(tag, "Call accepted by $calleeId in room $roomId")
                scope.launch {
                    _callAccepted.emit(CallAcceptedEvent(callerId, calleeId, roomId))
                }
            }

            activeSocket.on("call_rejected") { args ->
                val payload = args.firstOrNull() as? JSONObject ?: return@on
                val callerId = payload.optString("callerId")
                val calleeId = payload.optString("calleeId")
                val reason = payload.optString("reason", "declined")

                Log.i(tag, "Call rejected by $calleeId: $reason")
                scope.launch {
                    _callRejected.emit(CallRejectedEvent(callerId, calleeId, reason))
                }
            }

            activeSocket.on("call_ended") { args ->
                val payload = args.firstOrNull() as? JSONObject
                // Unlike the other call events, a missing or non-object payload is accepted and
                // yields an empty roomId.
                val roomId = payload?.optString("roomId") ?: ""
                Log.i(tag, "Call ended for room $roomId")
                scope.launch {
                    _callEnded.emit(CallEndedEvent(roomId))
                }
            }

            // 12. Voice/audio and video chunk transport listeners
            activeSocket.on("voice_audio_chunk") { args ->
                val payload = args.firstOrNull() as? JSONObject
                val audioData = payload?.optString("audioData")
                if (!audioData.isNullOrBlank()) {
                    // Emitted directly on the socket callback thread with no coroutine; the
                    // DROP_OLDEST buffer guarantees tryEmit succeeds.
                    _audioChunks.tryEmit(audioData)
                }
            }

            activeSocket.on("video_stream_frame") { args ->
                val payload = args.firstOrNull() as? JSONObject
                val frameData = payload?.optString("frameData")
                if (!frameData.isNullOrBlank()) {
                    _videoFrames.tryEmit(frameData)
                }
            }

            // Connecting is asynchronous: the outcome arrives only through the listeners
            // registered above.
            activeSocket.connect()
        } catch (e: Exception) {
            Log.e(tag, "Failed to initialize socket connection: ${e.message}", e)
            // Covers failures during setup only; later connection errors come through
            // EVENT_CONNECT_ERROR.
            _connectionState.value = SocketConnectionState.Error(e.message ?: "Invalid server URL")
        }
    }

    /**
     * Joins a chat room after socket connects.
     */
    fun joinRoom(roomId: String) {
        // The room is stored before the socket checks, so a call made while disconnected still
        // takes effect: the next EVENT_CONNECT joins this room.
        currentRoomId = roomId.trim()
        val activeSocket = socket ?: return
        if (!activeSocket.connected()) return

        val payload = JSONObject().apply {
            put("roomId", currentRoomId)
            put("userId", currentUserId)
            put("displayName", currentDisplayName)
        }
        Log.d(tag, "Emitting join_room for $currentRoomId")
        activeSocket.emit("join_room", payload)
    }

    /**
     * Call custom socket signaling: initiate call
     */
    fun initiateCall(calleeId: String, calleeName: String, callType: String = "audio", roomId: String) {
        // Calling joinRoom also switches currentRoomId to the call room, so later sendMessage and
        // sendTyping calls target it. Only a null socket stops the call.
        val activeSocket = socket ?: return
        // Make sure local user is in the room
        joinRoom(roomId)

        val payload = JSONObject().apply {
            put("callerId", currentUserId)
            put("callerName", currentDisplayName)
            put("calleeId", calleeId)
            put("callType", callType)
            put("roomId", roomId)
        }
        // The local user's id and name are sent as the caller; calleeName is used only in the log
        // line.
        activeSocket.emit("call_user", payload)
        Log.i(tag, "Emitted call_user to $calleeName ($calleeId) in room $roomId")
    }

    /**
     * Call custom socket signaling: accept call
     */
    fun acceptCall(callerId: String, roomId: String) {
        // Like initiateCall, this moves currentRoomId to the call room before emitting.
        val activeSocket = socket ?: return
        // Local user joins room
        joinRoom(roomId)

        val payload = JSONObject().apply {
            put("callerId", callerId)
            put("calleeId", currentUserId)
            put("roomId", roomId)
        }
        activeSocket.emit("call_accept", payload)
        Log.i(tag, "Emitted call_accept for $callerId in room $roomId")
    }

    /**
     * Call custom socket signaling: reject call
     */
    fun rejectCall(callerId: String, reason: String = "declined") {
        // No room is sent; the payload identifies the call only by the caller and the local callee
        // id.
        val activeSocket = socket ?: return

        val payload = JSONObject().apply {
            put("callerId", callerId)
            put("calleeId", currentUserId)
            put("reason", reason)
        }
        activeSocket.emit("call_reject", payload)
        Log.i(tag, "Emitted call_reject for $callerId")
    }

    /**
     * Call custom socket signaling: end call
     */
    fun endCall(roomId: String, targetUserId: String? = null) {
        val activeSocket = socket ?: return

        val payload = JSONObject().apply {
            put("roomId", roomId)
            // The targetUserId key is left out entirely when it is null.
            if (targetUserId != null) put("targetUserId", targetUserId)
        }
        activeSocket.emit("end_call", payload)
        Log.i(tag, "Emitted end_call for room $roomId")
    }

    /**
     * Transmit real-time audio chunk as Base64 string
     */
    fun sendAudioChunk(roomId: String, base64Chunk: String) {
        // No connected() check here or in sendVideoFrame; only a null socket stops the emit.
        val activeSocket = socket ?: return
        val payload = JSONObject().apply {
            put("roomId", roomId)
            put("audioData", base64Chunk)
        }
        activeSocket.emit("voice_audio_chunk", payload)
    }

    /**
     * Transmit real-time video stream frame as Base64 string
     */
    fun sendVideoFrame(roomId: String, base64Frame: String) {
        val activeSocket = socket ?: return
        val payload = JSONObject().apply {
            put("roomId", roomId)
            put("frameData", base64Frame)
        }
        activeSocket.emit("video_stream_frame", payload)
    }

    /**
     * Sends a real-time structured chat message event payload.
     */
    fun sendMessage(text: String, isOneTime: Boolean = false): Boolean {
        // Returns false when there is no connected socket or the text is blank after trimming, and
        // true once the event has been emitted.
        val activeSocket = socket
        if (activeSocket == null || !activeSocket.connected()) {
            Log.w(tag, "Cannot send message: Socket is not connected")
            return false
        }

        val trimmedText = text.trim()
        if (trimmedText.isEmpty()) return false

        val timestamp = System.currentTimeMillis()
        // The id combines the send time in milliseconds with the first 6 characters of a random
        // UUID, giving "msg_<millis>_" followed by 6 hex characters.
        val messageId = "msg_${timestamp}_${UUID.randomUUID().toString().take(6)}"

        val payload = JSONObject().apply {
            put("messageId", messageId)
            put("roomId", currentRoomId)
            put("senderId", currentUserId)
            put("senderName", currentDisplayName)
            put("text", trimmedText)
            // isOneTime sends the ONE_TIME_PHOTO type even though the payload carries text.
            put("type", if (isOneTime) "ONE_TIME_PHOTO" else "TEXT")
            put("isOneTime", isOneTime)
        }

        // Nothing is pushed to incomingMessages locally; the parser drops the server's echo of
        // this message by senderId.
        activeSocket.emit("send_message", payload)
        return true
    }

    /**
     * Broadcasts typing status changes.
     */
    fun sendTyping(isTyping: Boolean, receiverId: String? = null, roomId: String? = null) {
        val activeSocket = socket ?: return
        if (!activeSocket.connected()) return

        val payload = JSONObject().apply {
            // With no explicit room, the room from the last connect() or joinRoom() is used.
            put("roomId", roomId ?: currentRoomId)
            if (!receiverId.isNullOrBlank()) {
                put("receiverId", receiverId)
            }
            // Both keys carry the local id so receivers that read either senderId or userId
            // identify the sender.
            put("userId", currentUserId)
            put("senderId", currentUserId)
            put("senderName", currentDisplayName)
            put("isTyping", isTyping)
        }
        activeSocket.emit("typing", payload)
    }
    
    /**
     * Broadcasts typing status changes.
     */
    fun sendTyping(receiverId: String, isTyping: Boolean) {
        // The argument order differs from the other overload: the receiver comes first here, and
        // currentRoomId is passed explicitly.
        sendTyping(isTyping, receiverId, currentRoomId)
    }
    
    /**
     * Sends message delivered receipt.
     */
    fun sendDeliveryReceipt(messageId: String, senderId: String) {
        val activeSocket = socket ?: return
        if (!activeSocket.connected()) return
        
        val payload = JSONObject().apply {
            put("messageId", messageId)
            put("senderId", senderId)
        }
        // senderId names the original author of the message, so the server can route the receipt
        // back to them.
        activeSocket.emit("message_delivered", payload)
    }
    
    /**
     * Sends messages read receipt.
     */
    fun sendReadReceipt(senderId: String) {
        val activeSocket = socket ?: return
        if (!activeSocket.connected()) return
        
        val payload = JSONObject().apply {
            put("senderId", senderId)
            // The local user is reported as the reader of every message from senderId, with no
            // message id.
            put("readerId", currentUserId)
        }
        activeSocket.emit("messages_read", payload)
    }
    
    /**
     * Sends one-time message expired notice.
     */
    fun emitOneTimeExpired(messageId: String, roomId: String? = null) {
        val activeSocket = socket ?: return
        if (!activeSocket.connected()) return
        
        val payload = JSONObject().apply {
            put("messageId", messageId)
            // The room falls back to currentRoomId when none is given.
            put("roomId", roomId ?: currentRoomId)
        }
        activeSocket.emit("one_time_expired", payload)
    }

    /**
     * Parses incoming server message and emits to listeners.
     */
    private fun handleIncomingMessage(json: JSONObject) {
        try {
            // A missing id is replaced by a fresh random UUID, so two copies of the same id-less
            // message get different ids.
            val id = json.optString("id", UUID.randomUUID().toString())
            val senderId = json.optString("senderId", "unknown")
            val text = json.optString("text", "")
            // A missing timestamp becomes the display string "Just now", not a parsed time.
            val timestamp = json.optString("timestamp", "Just now")
            
            // Drop our own echoed messages
            val isFromMe = senderId == currentUserId || senderId == currentDisplayName
            if (isFromMe) return

            val typeStr = json.optString("type", "TEXT")
            val isOneTime = json.optBoolean("isOneTime", false)
            // mediaUrl and voiceDuration become null when the key is missing or holds JSON null.
            val mediaUrl = if (json.has("mediaUrl") && !json.isNull("mediaUrl")) {
                json.optString("mediaUrl")
            } else null
            val allowSave = json.optBoolean("allowSave", false)
            val voiceDuration = if (json.has("voiceDuration") && !json.isNull("voiceDuration")) {
                json.optInt("voiceDuration")
            } else null

            // isOneTime wins over the type string: a payload with type "VIDEO" and isOneTime true
            // becomes ONE_TIME_PHOTO.
            val msgType = when {
                isOneTime -> MessageType.ONE_TIME_PHOTO
                typeStr == "PHOTO" -> MessageType.PHOTO
                typeStr == "VIDEO" -> MessageType.VIDEO
                typeStr == "VOICE" -> MessageType.VOICE
                typeStr == "ONE_TIME_PHOTO" -> MessageType.ONE_TIME_PHOTO
                else -> MessageType.TEXT
            }

            // Incoming messages are always marked as not from me and already DELIVERED.
            val msg = Message(
                id = id,
                senderId = senderId,
                text = text,
                timestamp = timestamp,
                isFromMe = false,
                messageType = msgType,
                mediaUrl = mediaUrl,
                voiceDuration = voiceDuration,
                allowSave = allowSave,
                deliveryStatus = MessageDeliveryStatus.DELIVERED
            )
            scope.launch {
                _incomingMessages.emit(msg)
            }
        } catch (e: Exception) {
            // A payload that fails to parse is logged and dropped; nothing is emitted for it.
            Log.e(tag, "Error parsing incoming message: ${e.message}", e)
        }
    }

    /**
     * Terminates the socket connection and clears listeners.
     */
    fun disconnect() {
        // Listeners are removed before disconnecting, so the EVENT_DISCONNECT handler does not run
        // and the state is set directly below.
        socket?.off()
        socket?.disconnect()
        socket = null
        _connectionState.value = SocketConnectionState.Disconnected
        // Clears any leftover peer typing indicator so it does not persist after the connection
        // ends.
        _peerTypingState.value = false
        Log.d(tag, "LocalChatSocket disconnected and cleared listeners")
    }
}
