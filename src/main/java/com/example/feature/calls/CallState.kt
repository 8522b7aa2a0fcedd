/*
 * Compared by the call screens to choose ring-back, timer, camera and teardown behaviour.
 */
package com.example.feature.calls

/**
 * Stages of one call as the call screens show them.
 */
enum class CallState {
    RINGING,
    CONNECTING,
    CONNECTED,
    ENDED
}
