/*
 * Passes each expired message id from a flow to the repository, which marks that message expired
 * locally.
 */
package com.example.data.repository

import kotlinx.coroutines.flow.FlowCollector

object ExpiredMessageCollector : FlowCollector<String> {
    override suspend fun emit(expiredMsgId: String) {
        MockLeloRepository.markMessageAsExpiredLocally(expiredMsgId)
    }
}
