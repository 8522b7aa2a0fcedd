/*
 * Carries whether one named sender has started or stopped typing in a room.
 */
package com.example.data.socket

data class TypingEvent(
    val roomId: String,
    val senderId: String,
    val senderName: String,
    val isTyping: Boolean,
)
