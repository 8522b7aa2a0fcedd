/*
 * Signals that the call in the given room has ended.
 */
package com.example.data.socket

data class CallEndedEvent(val roomId: String)
