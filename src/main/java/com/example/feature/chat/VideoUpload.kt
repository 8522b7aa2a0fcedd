/*
 * Works like uploadPhoto but passes true to uploadMediaUri. It clears the uploading flag, then
 * sends the URL and dismisses, or shows a toast if no URL came back.
 */
package com.example.feature.chat

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.example.data.repository.MockLeloRepository

suspend fun uploadVideo(
    context: Context,
    uri: Uri,
    onSendVideo: (String, Boolean) -> Unit,
    allowMediaSaving: Boolean,
    onDismiss: () -> Unit,
    updateUploading: (Boolean) -> Unit
) {
    val url = MockLeloRepository.uploadMediaUri(context, uri, true)
    updateUploading(false)
    
    if (url != null) {
        // There is no one-time case here, so allowMediaSaving is passed through unchanged.
        onSendVideo(url, allowMediaSaving)
        onDismiss()
    } else {
        Toast.makeText(context, "Failed to upload video to local server", Toast.LENGTH_SHORT).show()
    }
}
