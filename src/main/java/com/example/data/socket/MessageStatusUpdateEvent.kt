/*
 * Pairs a message id with its new delivery status.
 */
package com.example.data.socket

import com.example.data.models.MessageDeliveryStatus

data class MessageStatusUpdateEvent(val messageId: String, val status: MessageDeliveryStatus)
