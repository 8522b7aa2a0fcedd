/*
 * Delivery stages of a message, declared from SENDING to READ; Message defaults to READ.
 */
package com.example.data.models

enum class MessageDeliveryStatus {
    SENDING, 
    SENT, 
    DELIVERED, 
    READ
}
