/*
 * Decodes each Base64 video frame from the socket into a bitmap on the Default dispatcher and
 * publishes it through a Compose state.
 */
package com.example.feature.calls

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log

import androidx.compose.runtime.MutableState

import com.example.data.socket.LocalChatSocket

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun collectRemoteFrames(socket: LocalChatSocket, remoteBitmap: MutableState<Bitmap?>) {
    // Suspends for as long as the frame flow keeps emitting.
    socket.videoFrames.collect { frameBase64 ->
        withContext(Dispatchers.Default) {
            try {
                val bytes = Base64.decode(frameBase64, Base64.NO_WRAP)
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                // A null result means the bytes were not a decodable image, so the previous frame
                // stays shown.
                if (bitmap != null) {
                    remoteBitmap.value = bitmap
                }
            } catch (e: Exception) {
                // A bad frame is logged and skipped, and collection goes on.
                Log.e("VideoCallScreen", "Error decoding remote frame: ${e.message}")
            }
        }
    }
}
