/*
 * Defines plans as enum constants carrying an id, title, price, validity and highlight text, then
 * derives feature flags and a radar distance cap from which constant is in use. fromId maps stored
 * ids back to constants and falls back to the trial for unknown input.
 */
package com.example.data.models

import java.util.Locale

/**
 * id is the key that fromId matches; NONE's id "none" is not matched there, so it maps to TRIAL_9.
 */
enum class SubscriptionTier(
    val id: String,
    val title: String,
    val priceInr: Int,
    val validityDays: Int,
    val description: String,
    val highlights: List<String>
) {
    NONE(
        id = "none",
        title = "Free / Expired",
        priceInr = 0,
        validityDays = 0,
        description = "Basic browsing only",
        highlights = emptyList()
    ),
    TRIAL_9(
        id = "trial_9",
        title = "3-Day Trial Pass",
        priceInr = 9,
        validityDays = 3,
        description = "Full feature test drive for 3 days",
        highlights = listOf(
            "Unlimited Live Chat & LAN test",
            "Audio & Video Calls",
            "View-Once Photos & Voice Notes",
            "App Lock & Privacy"
        )
    ),
    MONTHLY_199(
        id = "plan_199",
        title = "Plus Pass",
        priceInr = 199,
        validityDays = 30,
        description = "Essential adult social discovery",
        highlights = listOf(
            "Full Distance & Gender Filters",
            "Unlimited Messages & Voice Notes",
            "One-Time Media Sharing",
            "Save-Media Permission Control",
            "App Disguise & Fingerprint Lock"
        )
    ),
    VIP_499(
        id = "plan_499",
        title = "VIP Elite Pass",
        priceInr = 499,
        validityDays = 30,
        description = "Ultimate privacy & unrestricted power",
        highlights = listOf(
            "Everything in Plus Pass",
            "Unlimited HD Audio & Video Calling",
            "Radar Distance Expander (Up to 100+ km)",
            "Ghost Mode (Hide Profile anytime)",
            "Stealth Online Status & Disguise Icons",
            "Priority Push Notifications"
        )
    );

    /**
     * True for every tier except NONE; canControlSaveMedia uses the same rule.
     */
    val canAudioCall: Boolean
        get() {
            return this != NONE
        }

    /**
     * Limited to VIP_499 and the trial, so MONTHLY_199 returns false while the cheaper TRIAL_9
     * returns true.
     */
    val canVideoCall: Boolean
        get() {
            return this == VIP_499 || this == TRIAL_9
        }

    /**
     * Only MONTHLY_199 and VIP_499 qualify, so the trial and NONE return false.
     */
    val canDisguiseApp: Boolean
        get() {
            return this == MONTHLY_199 || this == VIP_499
        }

    val canControlSaveMedia: Boolean
        get() {
            return this != NONE
        }

    /**
     * Exclusive to the top tier.
     */
    val canGhostMode: Boolean
        get() {
            return this == VIP_499
        }

    /**
     * The when covers all four constants without else, so adding a tier without a case fails to
     * compile; caps rise 10, 35, 50, 150 km.
     */
    fun getMaxRadarDistanceKm(): Float {
        return when (this) {
            NONE -> 10f
            TRIAL_9 -> 35f
            MONTHLY_199 -> 50f
            VIP_499 -> 150f
        }
    }

    companion object {
        /**
         * Matching is case-insensitive through Locale.ROOT lowercasing, so "PLAN_199" gives
         * MONTHLY_199; any other id, including "none", yields TRIAL_9, so NONE is never returned.
         */
        fun fromId(id: String): SubscriptionTier {
            return when (id.lowercase(Locale.ROOT)) {
                "trial_9" -> TRIAL_9
                "plan_199" -> MONTHLY_199
                "plan_499" -> VIP_499
                else -> TRIAL_9
            }
        }
    }
}
