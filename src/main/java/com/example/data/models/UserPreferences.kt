/*
 * Holds one immutable snapshot of the user's account state, privacy, security, radar, UI settings
 * and server session in a single data class. Every property has a default, so a no-argument
 * instance describes a first launch: not onboarded, logged out, on the TRIAL_9 tier with three
 * trial days left. Since every property is a val, changing a setting means building a new
 * instance, for example with copy().
 */
package com.example.data.models

import com.example.core.theme.ThemeMode

/**
 * Generated equals and hashCode cover every constructor property, so two snapshots that differ
 * only in lockDelayMinutes or maxRadarDistanceKm compare unequal. The constructor has no range
 * checks, so any Int or Float passed in is stored as given.
 */
data class UserPreferences(
    val isOnboardingCompleted: Boolean = false,
    val isLoggedIn: Boolean = false,
    val subscriptionTier: SubscriptionTier = SubscriptionTier.TRIAL_9,
    val trialDaysRemaining: Int = 3,
    
    // Privacy Items
    val photoVisibility: Boolean = false,
    val onlineStatusVisibility: Boolean = true,
    val lastActiveVisibility: Boolean = true,
    val approximateDistanceOnly: Boolean = true,
    
    // App Lock / Security
    val appLockEnabled: Boolean = false,
    val biometricUnlockEnabled: Boolean = false,
    val lockDelayMinutes: Int = 0,
    val disguisedAppName: String = "LELO",
    val allowMediaSavingByOthers: Boolean = false,
    
    // Stealth Mode
    val stealthModeActive: Boolean = false,
    
    // Radar range
    val maxRadarDistanceKm: Float = 35.0f,
    
    // UI Settings
    val hapticFeedback: Boolean = true,
    val soundEffects: Boolean = true,
    val animationsEnabled: Boolean = true,
    val themeMode: ThemeMode = ThemeMode.DARK,
    val selectedLanguage: String = "English (US)",
    
    // Current user profile
    val displayName: String = "Jordan",
    val email: String = "sample.user@mail.example",
    val isPhoneVerified: Boolean = true,

    // Server session
    val currentUserId: String = "",
    val currentServerUrl: String = "http://10.99.70.133:3000"
)
