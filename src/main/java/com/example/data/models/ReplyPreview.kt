/*
 * Snapshot of a quoted message (its id, sender name and preview text), carried by Message.replyTo.
 */
package com.example.data.models

data class ReplyPreview(
    val messageId: String,
    val senderName: String,
    val previewText: String
)
