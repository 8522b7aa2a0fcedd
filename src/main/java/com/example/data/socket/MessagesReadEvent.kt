package com.example.data.socket

/**
 * Emitted when messages have been read.
 */
data class MessagesReadEvent(
    val readerId: String,   // userId who read the messages
    val senderId: String    // userId who sent the messages that were read
)
