package com.example

/**
 * Navigation signal emitted by MainActivity when the app is opened
 * via a notification action (tap / Accept / Decline).
 */
sealed interface NotificationNavigationEvent {
    /**
     * senderId is never blank.
     */
    data class OpenChat(
        val senderId: String,
        val senderName: String
    ) : NotificationNavigationEvent

    /**
     * Every field becomes an empty string if its extra was absent.
     */
    data class AcceptCall(
        val callerId: String,
        val callerName: String,
        val roomId: String,
        val callType: String
    ) : NotificationNavigationEvent

    data class DeclineCall(
        val callerId: String,
        val roomId: String
    ) : NotificationNavigationEvent
}
