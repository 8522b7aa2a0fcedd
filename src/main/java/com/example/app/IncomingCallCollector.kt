/*
 * Stores each incoming-call event in the shared state and replaces any earlier one, so readers
 * always see the latest call.
 */
package com.example.app

import androidx.compose.runtime.MutableState

import com.example.data.socket.IncomingCallEvent

import kotlinx.coroutines.flow.FlowCollector

class IncomingCallCollector(
    private val incomingCallEvent: MutableState<IncomingCallEvent?>
) : FlowCollector<IncomingCallEvent> {
    override suspend fun emit(value: IncomingCallEvent) {
        incomingCallEvent.value = value
    }
}
