/*
 * Shows a fixed message that video calls need both camera and microphone permissions, and suspends
 * until the snackbar is dismissed.
 */
package com.example.app

import androidx.compose.material3.SnackbarHostState

suspend fun showCameraMicrophonePermissionSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Camera and Microphone permissions are required for video calls.")
}
