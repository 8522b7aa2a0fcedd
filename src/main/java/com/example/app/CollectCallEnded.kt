/*
 * Collects the repository socket's callEnded flow with a fresh CallEndedCollector bound to the
 * given state; the caller stays suspended until that flow completes.
 */
package com.example.app

import androidx.compose.runtime.MutableState

import com.example.data.repository.MockLeloRepository
import com.example.data.socket.IncomingCallEvent

internal suspend fun collectCallEnded(incomingCallEvent: MutableState<IncomingCallEvent?>) {
    MockLeloRepository.localChatSocket.callEnded.collect(CallEndedCollector(incomingCallEvent))
}
