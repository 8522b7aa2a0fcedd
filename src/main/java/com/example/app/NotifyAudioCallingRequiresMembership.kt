/*
 * Shows a snackbar saying audio calling needs a membership, suspending until it is dismissed.
 */
package com.example.app

import androidx.compose.material3.SnackbarHostState

suspend fun notifyAudioCallingRequiresMembership(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Audio calling requires an active membership plan.")
}
