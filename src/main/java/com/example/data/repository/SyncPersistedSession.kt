/*
 * Syncs discover users and then conversations for one user on the given server; the second call
 * starts only after the first returns.
 */
package com.example.data.repository

/**
 * Runs the same two syncs, in the same order, as initUserSession.
 */
suspend fun syncPersistedSession(serverUrl: String, userId: String) {
    MockLeloRepository.syncDiscoverUsers(serverUrl, userId)
    MockLeloRepository.syncConversations(serverUrl, userId)
}
