/*
 * Suspends while the repository syncs conversations; it must run inside a coroutine.
 */
package com.example.app

import com.example.data.repository.MockLeloRepository

suspend fun syncConversations() {
    MockLeloRepository.syncConversations()
}
