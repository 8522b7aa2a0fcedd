/*
 * Greets the user by putting the given name into the message, and suspends until the snackbar is
 * dismissed.
 */
package com.example.app

import androidx.compose.material3.SnackbarHostState

suspend fun showWelcomeSnackbar(snackbarHostState: SnackbarHostState, newName: String) {
    snackbarHostState.showSnackbar("Welcome to LELO, $newName!")
}
