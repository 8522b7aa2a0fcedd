/*
 * Moves the call to CONNECTED and starts the audio engine when a call-accepted event arrives for
 * this collector's room. Events for any other room are ignored, leaving state and engine
 * untouched.
 */
package com.example.feature.calls

import androidx.compose.runtime.MutableState

import com.example.data.socket.CallAcceptedEvent

import kotlinx.coroutines.flow.FlowCollector

internal class CallAcceptedCollector(
    private val roomId: String,
    private val audioEngine: RealTimeAudioEngine,
    private val callState: MutableState<CallState>
) : FlowCollector<CallAcceptedEvent> {
    override suspend fun emit(event: CallAcceptedEvent) {
        if (event.roomId == roomId) {
            callState.value = CallState.CONNECTED
            audioEngine.start()
        }
    }
}
