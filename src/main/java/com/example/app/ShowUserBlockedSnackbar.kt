/*
 * Confirms a block with a fixed short message and suspends until the snackbar is dismissed.
 */
package com.example.app

import androidx.compose.material3.SnackbarHostState

suspend fun showUserBlockedSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("User blocked.")
}
