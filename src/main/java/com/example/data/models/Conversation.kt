/*
 * Bundles a chat participant, latest message and unread count, stamped with creation time.
 */
package com.example.data.models

data class Conversation(
    val id: String,
    val participant: User,
    val lastMessage: Message,
    val unreadCount: Int = 0,
    val updatedAt: Long = System.currentTimeMillis()
)
