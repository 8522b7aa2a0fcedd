/*
 * Collects the socket's call-accepted events for one room, updating callState and starting audio
 * on a match, and suspends while collection runs.
 */
package com.example.feature.calls

import androidx.compose.runtime.MutableState

import com.example.data.socket.LocalChatSocket

internal suspend fun listenForCallAccepted(
    socket: LocalChatSocket, roomId: String, audioEngine: RealTimeAudioEngine,
    callState: MutableState<CallState>){
    socket.callAccepted.collect(CallAcceptedCollector(roomId, audioEngine, callState))
}
