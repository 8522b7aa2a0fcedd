/*
 * Holds one chat message with its kind, optional media, reply and one-time state; only the first
 * five fields are required, and the others default to a read text message.
 */
package com.example.data.models

data class Message(
    val id: String, // unique identifier string
    val senderId: String,
    val text: String,
    val timestamp: String,
    val isFromMe: Boolean,
    val messageType: MessageType = MessageType.TEXT,
    val mediaUrl: String? = null,
    val voiceDuration: Int? = null, // seconds duration
    val allowSave: Boolean = false,
    val replyTo: ReplyPreview? = null,
    val oneTimeState: OneTimeMediaState? = null,
    val deliveryStatus: MessageDeliveryStatus = MessageDeliveryStatus.READ
)
