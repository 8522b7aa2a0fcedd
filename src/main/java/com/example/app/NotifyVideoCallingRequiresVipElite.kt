/*
 * Shows the VIP Elite Pass requirement snackbar; the call returns only after it is dismissed.
 */
package com.example.app

import androidx.compose.material3.SnackbarHostState

suspend fun notifyVideoCallingRequiresVipElite(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Video calling requires VIP Elite Pass (₹499) or Trial.")
}
