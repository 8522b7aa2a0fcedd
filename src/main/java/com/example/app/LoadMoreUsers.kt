/*
 * Suspends while the repository loads more users, so call it from a coroutine.
 */
package com.example.app

import com.example.data.repository.MockLeloRepository

suspend fun loadMoreUsers() {
    MockLeloRepository.loadMoreUsers()
}
