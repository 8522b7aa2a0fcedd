/*
 * Shows a short hidden-from-discovery notice and suspends the caller until the snackbar is
 * dismissed.
 */
package com.example.app

import androidx.compose.material3.SnackbarHostState

suspend fun showHiddenFromDiscoverySnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Hidden from discovery.")
}
