/*
 * Runs the repository's user refresh, then confirms with a snackbar; if the refresh throws, no
 * snackbar appears.
 */
package com.example.app

import androidx.compose.material3.SnackbarHostState
import com.example.data.repository.MockLeloRepository

suspend fun refreshUsersAndNotify(snackbarHostState: SnackbarHostState) {
    MockLeloRepository.refreshUsers()
    snackbarHostState.showSnackbar("Discovery feed updated")
}
