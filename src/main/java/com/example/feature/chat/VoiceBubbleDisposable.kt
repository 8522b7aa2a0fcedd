/*
 * Serves as the DisposableEffect cleanup result: on dispose it stops and releases the held
 * MediaPlayer and clears the state.
 */
package com.example.feature.chat

import android.media.MediaPlayer
import android.util.Log
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class VoiceBubbleDisposable(
    private val mediaPlayerState: MutableState<MediaPlayer?>
) : DisposableEffectResult {
    override fun dispose() {
        try {
            // The finally makes release() run even if stop() throws; that exception then reaches
            // the outer catch and is logged.
            mediaPlayerState.value?.apply { try { stop() } finally { release() } }
        } catch (e: Exception) {
            Log.e("VoiceBubblePlayer", "Error releasing MediaPlayer: ${e.message}")
        }
        // Cleared outside the try, so the state never keeps the old player even after an error.
        mediaPlayerState.value = null
    }
}
