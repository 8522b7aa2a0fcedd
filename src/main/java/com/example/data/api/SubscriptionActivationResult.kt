/*
 * Describes an activation outcome, where transactionRef defaults to null and the failure branch of
 * activateSubscription never sets it.
 */
package com.example.data.api

import com.example.data.models.SubscriptionTier

data class SubscriptionActivationResult(
    val success: Boolean,
    val message: String,
    val tier: SubscriptionTier,
    val validityDays: Int,
    val transactionRef: String? = null
)
