/*
 * Finishes the call when a call-ended event for this room arrives: state becomes ENDED, audio
 * stops, a toast shows, and after a pause the callback gets the elapsed seconds.
 */
package com.example.feature.calls

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.data.socket.LocalChatSocket
import kotlinx.coroutines.delay

/**
 * Collects peer [LocalChatSocket.callEnded]; maps to [onEndCall] with duration.
 */
internal suspend fun collectCallEnded(
    socket: LocalChatSocket,
    roomId: String,
    audioEngine: RealTimeAudioEngine,
    context: Context,
    onEndCall: (Int) -> Unit,
    callState: MutableState<CallState>,
    durationSeconds: MutableIntState
) {
    socket.callEnded.collect { event ->
        if (event.roomId == roomId) {
            callState.value = CallState.ENDED
            audioEngine.stop()
            Toast.makeText(context, "Video call ended", Toast.LENGTH_SHORT).show()
            // Suspends this collector for 500 ms, so later events wait until onEndCall has run.
            delay(500)
            // Read after the delay, so the value is whatever the counter holds then.
            onEndCall(durationSeconds.intValue)
        }
    }
}
