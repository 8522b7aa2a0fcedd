/*
 * Four sealed connection states, so `when` can be exhaustive; only Connected carries ids, only
 * Error a reason.
 */
package com.example.data.socket

sealed interface SocketConnectionState {
    data object Connecting : SocketConnectionState
    data class Connected(val socketId: String, val serverUrl: String) : SocketConnectionState
    data object Disconnected : SocketConnectionState
    data class Error(val reason: String) : SocketConnectionState
}
