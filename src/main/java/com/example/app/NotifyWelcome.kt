/*
 * Shows a welcome snackbar with newName inserted verbatim, suspending until it is dismissed.
 */
package com.example.app

import androidx.compose.material3.SnackbarHostState

suspend fun notifyWelcome(snackbarHostState: SnackbarHostState, newName: String) {
    snackbarHostState.showSnackbar("Welcome to LELO, $newName!")
}
