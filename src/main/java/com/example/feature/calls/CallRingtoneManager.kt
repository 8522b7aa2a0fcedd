/*
 * Holds at most one ToneGenerator in a process-wide object; every method is synchronized on it, so
 * a start and a stop from different threads never interleave.
 */
package com.example.feature.calls

import android.media.AudioManager
import android.media.ToneGenerator
import android.util.Log

/**
 * Plays the ring-back tone the caller hears while the peer's phone rings. The callee's ringtone
 * comes from the call notification's channel sound, so stopAll() and stopRingtone() stop the same
 * single tone.
 */
object CallRingtoneManager {
    private var toneGenerator: ToneGenerator? = null

    /**
     * TONE_SUP_RINGTONE repeats until stopRingtone(); a second start replaces the first.
     */
    @Synchronized
    fun startOutgoingRingingTone() {
        stopRingtone()
        try {
            // Volume 80 on the 0..100 scale, on the voice-call stream.
            toneGenerator = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80).apply {
                startTone(ToneGenerator.TONE_SUP_RINGTONE)
            }
        } catch (e: RuntimeException) {
            // The device may refuse a tone generator; the call goes on without a ring-back tone.
            Log.w("CallRingtoneManager", "Ring-back tone unavailable: ${e.message}")
        }
    }

    /**
     * With no tone playing, both null-safe calls are skipped, so stopping twice does nothing.
     */
    @Synchronized
    fun stopRingtone() {
        toneGenerator?.stopTone()
        toneGenerator?.release()
        toneGenerator = null
    }

    @Synchronized
    fun stopAll() {
        stopRingtone()
    }
}
