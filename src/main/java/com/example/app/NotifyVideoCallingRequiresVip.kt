/*
 * Shows a snackbar saying video calling needs the VIP pass or trial, suspending until it is
 * dismissed.
 */
package com.example.app

import androidx.compose.material3.SnackbarHostState

suspend fun notifyVideoCallingRequiresVip(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Video calling requires VIP Elite Pass (₹499) or Trial.")
}
