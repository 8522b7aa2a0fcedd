/*
 * Shows a "User unblocked." snackbar and suspends until that snackbar is dismissed.
 */
package com.example.app

import androidx.compose.material3.SnackbarHostState

suspend fun notifyUserUnblocked(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("User unblocked.")
}
