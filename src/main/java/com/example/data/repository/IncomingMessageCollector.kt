/*
 * Hands each message collected from a flow to the repository's incoming-message handler, one at a
 * time.
 */
package com.example.data.repository

import com.example.data.models.Message
import kotlinx.coroutines.flow.FlowCollector

object IncomingMessageCollector : FlowCollector<Message> {
    override suspend fun emit(incomingMsg: Message) {
        MockLeloRepository.handleIncomingRealMessage(incomingMsg)
    }
}
