/*
 * Runs two paths that share isRunning and audioTrack. start() switches the device to communication
 * mode, opens a streaming AudioTrack and spawns a thread that reads the microphone in fixed
 * chunks, base64-encodes each and sends it to the room unless muted. onAudioChunkReceived decodes
 * the peer's chunks into that track. stop() clears the flag, releases the track and puts the audio
 * mode and speakerphone back; the capture thread notices the flag after its current read and
 * releases its own AudioRecord.
 */
package com.example.feature.calls

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.util.Base64
import android.util.Log
import com.example.data.socket.LocalChatSocket
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Full-duplex call audio over the socket: 16 kHz mono 16-bit PCM, captured in 100 ms chunks and
 * sent as base64 to the room, and the peer's chunks played as they arrive.
 */
class RealTimeAudioEngine(
    context: Context,
    private val socket: LocalChatSocket,
    private val roomId: String
) {
    /** While set, captured chunks are read but not sent. */
    val isMuted = AtomicBoolean(false)

    /**
     * compareAndSet on this flag lets start() and stop() each act once per cycle; the capture loop
     * also runs only while it is set.
     */
    private val isRunning = AtomicBoolean(false)
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Starts true, so a call opens on the loudspeaker unless setSpeakerphone(false) comes first.
     */
    private var speakerOn = true
    private var audioTrack: AudioTrack? = null

    /**
     * Starts capture and playback. A second start while running does nothing.
     */
    fun start() {
        if (!isRunning.compareAndSet(false, true)) return
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        setSpeakerphone(speakerOn)

        val trackBuffer = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, ENCODING)
        // Buffer is the larger of the minimum above and four chunks, 12800 bytes or 400 ms; the
        // track is already playing when assigned, so chunks written from then on are heard.
        audioTrack = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(ENCODING)
                    .build()
            )
            .setBufferSizeInBytes(maxOf(trackBuffer, CHUNK_BYTES * 4))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
            .also { it.play() }

        // Capture gets its own thread because AudioRecord.read blocks; start() returns right away.
        Thread({ captureLoop() }, "call-audio-capture").start()
    }

    /**
     * Runs on its own thread until stop(). The record is local to this thread and released here.
     */
    @SuppressLint("MissingPermission") // the caller asks for RECORD_AUDIO before opening a call
    private fun captureLoop() {
        val minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, ENCODING)
        // Its buffer is at least two chunks, 6400 bytes or 200 ms.
        val record = AudioRecord(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            ENCODING,
            maxOf(minBuffer, CHUNK_BYTES * 2)
        )
        // On failure only this thread ends: isRunning stays set and the track keeps playing
        // received audio until stop().
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "Microphone unavailable")
            record.release()
            return
        }
        record.startRecording()
        val buffer = ByteArray(CHUNK_BYTES)
        val startedAt = System.nanoTime()
        var capturedBytes = 0L
        while (isRunning.get()) {
            val read = record.read(buffer, 0, buffer.size)
            // A negative error code or an empty read ends capture; isRunning is not cleared by
            // this.
            if (read <= 0) break
            if (!isMuted.get()) {
                socket.sendAudioChunk(roomId, Base64.encodeToString(buffer, 0, read, Base64.NO_WRAP))
            }
            // A device's read blocks until the audio is there, so this never waits on one; it
            // keeps a source that answers at once to real-time pace.
            capturedBytes += read
            // Example: after 10 chunks, 32000 bytes are 1000 ms of audio; if only 400 ms have
            // passed, aheadMs is 600 and the loop sleeps that long.
            val aheadMs = capturedBytes * 1000 / BYTES_PER_SECOND - (System.nanoTime() - startedAt) / 1_000_000
            if (aheadMs > 0) Thread.sleep(aheadMs)
        }
        record.stop()
        record.release()
    }

    /**
     * Stops capture (the capture thread ends after its current chunk) and playback.
     */
    fun stop() {
        // Only the call that turns the flag from true to false tears down, so repeated stops do
        // nothing.
        if (!isRunning.compareAndSet(true, false)) return
        audioTrack?.let {
            it.stop()
            it.release()
        }
        audioTrack = null
        @Suppress("DEPRECATION")
        audioManager.isSpeakerphoneOn = false
        audioManager.mode = AudioManager.MODE_NORMAL
    }

    /**
     * Remembered before the call connects and applied by start(), so a call that never connects
     * leaves the device's audio route alone.
     */
    fun setSpeakerphone(on: Boolean) {
        speakerOn = on
        @Suppress("DEPRECATION")
        if (isRunning.get()) audioManager.isSpeakerphoneOn = on
    }

    /**
     * Plays one base64 PCM chunk from the peer. Chunks that arrive while stopped are dropped, and
     * so is a chunk that does not fit the playback buffer.
     */
    fun onAudioChunkReceived(base64Chunk: String) {
        val track = audioTrack ?: return
        try {
            val pcm = Base64.decode(base64Chunk, Base64.NO_WRAP)
            // WRITE_NON_BLOCKING writes only what fits in the buffer and returns, so the calling
            // thread never waits on playback.
            track.write(pcm, 0, pcm.size, AudioTrack.WRITE_NON_BLOCKING)
        } catch (e: Exception) {
            Log.e(TAG, "Error playing audio chunk: ${e.message}")
        }
    }

    private companion object {
        const val TAG = "RealTimeAudioEngine"
        const val SAMPLE_RATE = 16000
        const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
        const val BYTES_PER_SECOND = SAMPLE_RATE * 2
        /**
         * 16000 samples × 2 bytes = 32000 bytes per second, so a chunk is 3200 bytes, 100 ms.
         */
        const val CHUNK_BYTES = BYTES_PER_SECOND / 10
    }
}
