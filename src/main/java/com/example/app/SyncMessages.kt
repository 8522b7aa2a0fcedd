/*
 * Syncs a conversation's messages, passing the repository its id, then its participant's id.
 */
package com.example.app

import com.example.data.models.Conversation
import com.example.data.repository.MockLeloRepository

suspend fun syncMessages(conv: Conversation) {
    MockLeloRepository.syncMessagesForConversation(
        conv.id,
        conv.participant.id
    )
}
