/*
 * Brings one user's discover list and then conversations up to date from serverUrl, in that order.
 */
package com.example.data.repository

suspend fun syncUserSession(serverUrl: String, userId: String) {
    // Discover users finish syncing before conversations start.
    MockLeloRepository.syncDiscoverUsers(serverUrl, userId)
    MockLeloRepository.syncConversations(serverUrl, userId)
}
