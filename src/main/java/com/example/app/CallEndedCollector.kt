/*
 * Handles each call-ended event: calls CallRingtoneManager.stopAll, then clears the shared
 * incoming-call state so readers of it see no pending call.
 */
package com.example.app

import androidx.compose.runtime.MutableState

import com.example.data.socket.CallEndedEvent
import com.example.data.socket.IncomingCallEvent
import com.example.feature.calls.CallRingtoneManager

import kotlinx.coroutines.flow.FlowCollector

class CallEndedCollector(
    private val incomingCallEvent: MutableState<IncomingCallEvent?>
) : FlowCollector<CallEndedEvent> {
    override suspend fun emit(value: CallEndedEvent) {
        CallRingtoneManager.stopAll()
        // Writes null only when a call is held.
        if (incomingCallEvent.value != null) {
            incomingCallEvent.value = null
        }
    }
}
