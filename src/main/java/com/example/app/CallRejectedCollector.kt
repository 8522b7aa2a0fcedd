/*
 * Handles each call-rejected event with the same three steps as the call-ended notification path:
 * CallRingtoneManager.stopAll, cancelling the call notification through the held context, and
 * clearing the shared incoming-call state.
 */
package com.example.app

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.core.notification.LeloNotificationManager
import com.example.data.socket.CallRejectedEvent
import com.example.data.socket.IncomingCallEvent
import com.example.feature.calls.CallRingtoneManager

import kotlinx.coroutines.flow.FlowCollector

class CallRejectedCollector(
    private val context: Context,
    private val incomingCallEvent: MutableState<IncomingCallEvent?>
) : FlowCollector<CallRejectedEvent> {
    override suspend fun emit(value: CallRejectedEvent) {
        CallRingtoneManager.stopAll()
        LeloNotificationManager.cancelCallNotification(context)
        // An already-empty state is left unwritten.
        if (incomingCallEvent.value != null) {
            incomingCallEvent.value = null
        }
    }
}
