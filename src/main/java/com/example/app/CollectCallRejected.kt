/*
 * Collects the socket's callRejected flow with a CallRejectedCollector bound to the given context
 * and state; the caller stays suspended until the flow completes.
 */
package com.example.app

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.data.repository.MockLeloRepository
import com.example.data.socket.IncomingCallEvent

internal suspend fun collectCallRejected(
    context: Context,
    incomingCallEvent: MutableState<IncomingCallEvent?>
) {
    MockLeloRepository.localChatSocket.callRejected.collect(CallRejectedCollector(context, incomingCallEvent))
}
