/*
 * Wires the socket's call-ended flow to a CallEndedCollector for one room, passing through the
 * engine, context, callback and shared call state, and suspends while collecting.
 */
package com.example.feature.calls

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.example.data.socket.LocalChatSocket

internal suspend fun listenForCallEnded(
    socket: LocalChatSocket, roomId: String,
    audioEngine: RealTimeAudioEngine, context: Context, onEndCall: (Int) -> Unit,
    callState: MutableState<CallState>,durationSeconds: MutableIntState) {
    socket.callEnded.collect(
        CallEndedCollector(roomId, audioEngine, context, onEndCall, callState, durationSeconds)
    )
}
