/*
 * Shows a "User blocked." snackbar and suspends until that snackbar is dismissed.
 */
package com.example.app

import androidx.compose.material3.SnackbarHostState

suspend fun notifyUserBlocked(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("User blocked.")
}
