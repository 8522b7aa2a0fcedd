package com.example.data.repository

suspend fun initUserSession(serverUrl: String, userId: String) {
    // Discover users finish syncing before conversations start.
    MockLeloRepository.syncDiscoverUsers(serverUrl, userId)
    MockLeloRepository.syncConversations(serverUrl, userId)
}
