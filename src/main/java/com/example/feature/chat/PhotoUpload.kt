/*
 * Uploads a photo URI through MockLeloRepository. On success it sends the returned URL and calls
 * onDismiss; on failure it shows a toast.
 */
package com.example.feature.chat

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.data.repository.MockLeloRepository

suspend fun uploadPhoto(
    context: Context,
    uri: Uri,
    onSendPhoto: (Boolean, String, Boolean) -> Unit,
    allowMediaSaving: Boolean,
    onDismiss: () -> Unit,
    updateUploading: (Boolean) -> Unit,
    pendingIsOneTime: MutableState<Boolean>
) {
    // A null result means the upload failed. This call passes false as the third argument, where
    // uploadVideo passes true.
    val url = MockLeloRepository.uploadMediaUri(context, uri, false)
    // The uploading flag is cleared before the branch, so it resets on both success and failure.
    updateUploading(false)
    
    if (url != null) {
        // One-time photos can never be saved, regardless of the saving setting
        onSendPhoto(pendingIsOneTime.value, url, if (pendingIsOneTime.value) false else allowMediaSaving)
        // Runs only after a successful send; on failure nothing is dismissed.
        onDismiss()
    } else {
        Toast.makeText(context, "Failed to upload photo to local server", Toast.LENGTH_SHORT).show()
    }
}
