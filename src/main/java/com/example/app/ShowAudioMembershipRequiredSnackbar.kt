/*
 * Shows a fixed message that audio calling needs an active membership, and suspends the caller
 * until the snackbar is dismissed.
 */
package com.example.app

import androidx.compose.material3.SnackbarHostState

suspend fun showAudioMembershipRequiredSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Audio calling requires an active membership plan.")
}
