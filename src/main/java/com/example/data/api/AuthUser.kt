/*
 * Holds an authenticated user's profile, subscription tier and remaining trial days.
 */
package com.example.data.api

data class AuthUser(
    val id: String,
    val identifier: String,
    val displayName: String,
    val birthYear: Int,
    val gender: String,
    val subscriptionTier: String,
    val trialDaysRemaining: Int
)
