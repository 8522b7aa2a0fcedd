/*
 * Describes an offered call: who calls whom, the call type and the room.
 */
package com.example.data.socket

data class IncomingCallEvent(
    val callerId: String,
    val callerName: String,
    val calleeId: String,
    val callType: String,
    val roomId: String
)
