/*
 * Announces an activated membership by putting the given tier's title into the message, and
 * suspends until the snackbar is dismissed.
 */
package com.example.app

import androidx.compose.material3.SnackbarHostState
import com.example.data.models.SubscriptionTier

suspend fun showMembershipActivatedSnackbar(snackbarHostState: SnackbarHostState, tier: SubscriptionTier) {
    snackbarHostState.showSnackbar("Membership activated: ${tier.title}!")
}
