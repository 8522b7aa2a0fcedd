/*
 * Packs the call screen's teardown into a DisposableEffectResult that a DisposableEffect can
 * return directly; Compose calls dispose once when that effect leaves.
 */
package com.example.feature.calls

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.example.data.models.User
import com.example.data.socket.LocalChatSocket

import java.util.concurrent.ExecutorService

/**
 * Cleans up resources when the call screen leaves composition.
 */
internal class CallScreenDisposableEffect(
    private val audioEngine: RealTimeAudioEngine,
    private val cameraExecutor: ExecutorService?,
    private val socket: LocalChatSocket,
    private val roomId: String,
    private val user: User,
    private val callState: MutableState<CallState>
) : DisposableEffectResult {

    /**
     * Stops the tone, then audio; both do nothing if already stopped, so running this after a
     * hang-up that stopped them is harmless.
     */
    override fun dispose() {
        CallRingtoneManager.stopAll()
        audioEngine.stop()
        // shutdown accepts no new camera tasks.
        cameraExecutor?.shutdown()
        // The end-call message goes out only when the screen leaves mid-call, not after the call
        // already reached ENDED.
        if (callState.value != CallState.ENDED) {
            socket.endCall(roomId, user.id)
        }
    }
}
