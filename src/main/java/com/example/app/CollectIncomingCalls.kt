/*
 * Collects the socket's incomingCalls flow and writes each event into the given state through
 * IncomingCallCollector; suspends until the flow completes.
 */
package com.example.app

import androidx.compose.runtime.MutableState

import com.example.data.repository.MockLeloRepository
import com.example.data.socket.IncomingCallEvent

internal suspend fun collectIncomingCalls(incomingCallEvent: MutableState<IncomingCallEvent?>) {
    MockLeloRepository.localChatSocket.incomingCalls.collect(IncomingCallCollector(incomingCallEvent))
}
