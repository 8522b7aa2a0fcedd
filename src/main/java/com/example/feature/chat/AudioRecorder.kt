package com.example.feature.chat

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.util.Log

import java.io.File

class AudioRecorder(private val context: Context) {

    private var recorder: MediaRecorder? = null
    private var currentFile: File? = null

    fun getCurrentFile(): File? = currentFile

    /** Start recording. Returns the output [File] on success, null on failure. */
    fun startRecording(): File? {
        return try {
            // The millisecond timestamp gives each recording its own cache file.
            val file = File(context.cacheDir, "lelo_voice_${System.currentTimeMillis()}.m4a")
            currentFile = file

            recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(context)
            } else {
                @Suppress("DEPRECATION")
                MediaRecorder()
            }
            // Assigned before it is set up, so a failure below can still release it.
            recorder?.apply {
                // MediaRecorder needs this order: source, then output format, then encoder and
                // file, then prepare before start. Breaking it throws IllegalStateException.
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioEncodingBitRate(96_000)
                setAudioSamplingRate(44_100)
                setOutputFile(file.absolutePath)
                prepare()
                start()
            }

            Log.i("AudioRecorder", "Recording started -> ${file.absolutePath}")
            file
        } catch (e: Exception) {
            Log.e("AudioRecorder", "Failed to start audio recording: ${e.message}", e)
            recorder?.release()
            recorder = null
            // Both fields are cleared so a later stop or cancel sees no recording.
            currentFile = null
            null
        }
    }

    /** Stop recording and return the current output [File], if any. */
    fun stopRecording(): File? {
        val file = currentFile
        try {
            recorder?.apply { try { stop() } finally { release() } }
            Log.i("AudioRecorder", "Recording stopped -> ${file?.absolutePath}")
        } catch (e: Exception) {
            Log.e("AudioRecorder", "Error stopping recorder: ${e.message}")
        }
        // Released and cleared even when stop throws. The file is still returned and stays in
        // currentFile.
        recorder = null
        return file
    }

    /** Cancel a recording in progress and delete the file. */
    fun cancelRecording() {
        try { recorder?.apply { try { stop() } finally { release() } } } catch (_: Exception) {}
        recorder = null
        currentFile?.delete()
        currentFile = null
    }
}
