/*
 * Collects the socket's callEnded flow with a CallEndedNotificationCollector, which also cancels
 * the call notification; the call stays suspended until that flow completes.
 */
package com.example.app

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.data.repository.MockLeloRepository
import com.example.data.socket.IncomingCallEvent

internal suspend fun collectCallEndedNotification(
    context: Context,
    incomingCallEvent: MutableState<IncomingCallEvent?>
) {
    MockLeloRepository.localChatSocket.callEnded.collect(CallEndedNotificationCollector(context, incomingCallEvent))
}
