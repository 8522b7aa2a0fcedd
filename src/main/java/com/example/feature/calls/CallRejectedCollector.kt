/*
 * Ends the call when a rejection names the current user as caller or callee: it marks callState
 * ENDED, toasts that the user declined, stops audio, waits 800 ms and reports the duration to
 * onEndCall.
 */
package com.example.feature.calls

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.example.data.models.User
import com.example.data.socket.CallRejectedEvent

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class CallRejectedCollector(
    private val user: User,
    private val context: Context,
    private val audioEngine: RealTimeAudioEngine,
    private val onEndCall: (Int) -> Unit,
    private val callState: MutableState<CallState>,
    private val durationSeconds: MutableIntState
) : FlowCollector<CallRejectedEvent> {
    override suspend fun emit(event: CallRejectedEvent) {
        // The match uses the user id alone, not a room id, so any rejection with this user on
        // either side ends the call.
        if (event.calleeId == user.id || event.callerId == user.id) {
            callState.value = CallState.ENDED
            Toast.makeText(context, "${user.displayName} declined the call", Toast.LENGTH_SHORT)
                .show()
            audioEngine.stop()
            delay(800)
            onEndCall(durationSeconds.intValue)
        }
    }
}
