/*
 * Passes just the reader id of each messages-read event from a flow to the repository's read
 * handler.
 */
package com.example.data.repository

import com.example.data.socket.MessagesReadEvent
import kotlinx.coroutines.flow.FlowCollector

object ReadEventCollector : FlowCollector<MessagesReadEvent> {
    override suspend fun emit(readEvent: MessagesReadEvent) {
        MockLeloRepository.handleMessagesReadEvent(readEvent.readerId)
    }
}
