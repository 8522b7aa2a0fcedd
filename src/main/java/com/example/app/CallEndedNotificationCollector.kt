/*
 * Handles each call-ended event for the notification path: calls CallRingtoneManager.stopAll,
 * cancels the call notification through LeloNotificationManager using the held context, then
 * clears the shared incoming-call state.
 */
package com.example.app

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.core.notification.LeloNotificationManager
import com.example.data.socket.CallEndedEvent
import com.example.data.socket.IncomingCallEvent
import com.example.feature.calls.CallRingtoneManager

import kotlinx.coroutines.flow.FlowCollector

class CallEndedNotificationCollector(
    private val context: Context,
    private val incomingCallEvent: MutableState<IncomingCallEvent?>
) : FlowCollector<CallEndedEvent> {
    override suspend fun emit(value: CallEndedEvent) {
        CallRingtoneManager.stopAll()
        LeloNotificationManager.cancelCallNotification(context)
        // The check skips the state write when no incoming call is held.
        if (incomingCallEvent.value != null) {
            incomingCallEvent.value = null
        }
    }
}
