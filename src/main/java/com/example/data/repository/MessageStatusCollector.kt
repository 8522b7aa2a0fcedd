/*
 * Applies each status update event from a flow by passing its message id and new status to the
 * repository.
 */
package com.example.data.repository

import com.example.data.socket.MessageStatusUpdateEvent
import kotlinx.coroutines.flow.FlowCollector

object MessageStatusCollector : FlowCollector<MessageStatusUpdateEvent> {
    override suspend fun emit(update: MessageStatusUpdateEvent) {
        MockLeloRepository.updateMessageStatus(update.messageId, update.status)
    }
}
