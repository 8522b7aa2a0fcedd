/*
 * Reacts to a call-ended event for its room by setting callState to ENDED, stopping audio, showing
 * a toast, then passing the elapsed seconds to onEndCall. Events for other rooms are ignored.
 */
package com.example.feature.calls

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.example.data.socket.CallEndedEvent

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class CallEndedCollector(
    private val roomId: String,
    private val audioEngine: RealTimeAudioEngine,
    private val context: Context,
    private val onEndCall: (Int) -> Unit,
    private val callState: MutableState<CallState>,
    private val durationSeconds: MutableIntState
) : FlowCollector<CallEndedEvent> {
    override suspend fun emit(event: CallEndedEvent) {
        if (event.roomId == roomId) {
            callState.value = CallState.ENDED
            audioEngine.stop()
            Toast.makeText(context, "Call ended", Toast.LENGTH_SHORT).show()
            // The half-second pause keeps the ENDED state and toast visible before onEndCall runs,
            // and durationSeconds is read only after it.
            delay(500)
            onEndCall(durationSeconds.intValue)
        }
    }
}
