/*
 * Shows a fixed message that voice calls need microphone permission, and suspends until the
 * snackbar is dismissed.
 */
package com.example.app

import androidx.compose.material3.SnackbarHostState

suspend fun showMicrophonePermissionSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Microphone permission is required for voice calls.")
}
