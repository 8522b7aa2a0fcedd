package com.example.data.socket

/**
 * Emitted when a member joins or leaves a room.
 */
data class RoomMemberEvent(
    val roomId: String,
    val userId: String,
    val displayName: String,
    val isJoined: Boolean,   // true = joined, false = left
    val timestamp: String
)
