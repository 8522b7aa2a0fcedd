/*
 * Subscribes a CallRejectedCollector to the socket's call-rejected flow, forwarding the user,
 * context, engine, callback, shared call state and duration, and suspends for as long as
 * collection runs.
 */
package com.example.feature.calls

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.example.data.models.User
import com.example.data.socket.LocalChatSocket

internal suspend fun listenForCallRejected(
    socket: LocalChatSocket, user: User,context: Context,
    audioEngine: RealTimeAudioEngine, onEndCall: (Int) -> Unit, callState: MutableState<CallState>,
    durationSeconds: MutableIntState){
    socket.callRejected.collect(
        CallRejectedCollector(user, context, audioEngine, onEndCall, callState, durationSeconds)
    )
}
