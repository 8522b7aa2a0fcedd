/*
 * Carries the caller, callee and room identifiers when a call is accepted.
 */
package com.example.data.socket

data class CallAcceptedEvent(val callerId: String, val calleeId: String, val roomId: String)
