/*
 * Ends the call on a rejection event, matched by user ID rather than by room ID as in the other
 * collectors.
 */
package com.example.feature.calls

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.data.models.User
import com.example.data.socket.LocalChatSocket
import kotlinx.coroutines.delay

/**
 * Collects peer [LocalChatSocket.callRejected]; ends call and finishes UI.
 */
internal suspend fun collectCallRejected(
    socket: LocalChatSocket,
    user: User,
    context: Context,
    audioEngine: RealTimeAudioEngine,
    onEndCall: (Int) -> Unit,
    callState: MutableState<CallState>,
    durationSeconds: MutableIntState
) {
    socket.callRejected.collect { event ->
        if (event.calleeId == user.id || event.callerId == user.id) {
            callState.value = CallState.ENDED
            Toast.makeText(context, "${user.displayName} declined the video call", Toast.LENGTH_SHORT).show()
            audioEngine.stop()
            // The 800 ms pause happens after audio stops, and onEndCall then receives the
            // counter's current seconds.
            delay(800)
            onEndCall(durationSeconds.intValue)
        }
    }
}
