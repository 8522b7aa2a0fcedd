/*
 * Names the caller and callee of a declined call, with the stated reason.
 */
package com.example.data.socket

data class CallRejectedEvent(val callerId: String, val calleeId: String, val reason: String)
