/*
 * Marks the call connected and starts audio with speakerphone when an accept event arrives for
 * this room; other rooms are ignored.
 */
package com.example.feature.calls

import androidx.compose.runtime.MutableState
import com.example.data.socket.LocalChatSocket

/**
 * Collects peer [LocalChatSocket.callAccepted] events for this room and starts audio.
 */
internal suspend fun collectCallAccepted(
    socket: LocalChatSocket,
    roomId: String,
    audioEngine: RealTimeAudioEngine,
    callState: MutableState<CallState>
) {
    socket.callAccepted.collect { event ->
        if (event.roomId == roomId) {
            callState.value = CallState.CONNECTED
            // Runs again on each matching event, so a repeated accept calls start once more.
            audioEngine.start()
            audioEngine.setSpeakerphone(true)
        }
    }
}
