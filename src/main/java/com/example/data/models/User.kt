/*
 * Holds one user's profile values and derives a new-user flag and a distance label from them.
 */
package com.example.data.models

data class User(
    val id: String,
    val displayName: String,
    val age: Int,
    val distanceKm: Double,
    val gender: String?,
    val interests: List<String>,
    val activityStatus: ActivityStatus,
    val daysSinceJoined: Int,
    val avatarSeed: Int,
    val mockPhotoUrl: String? = null,
    val isBlocked: Boolean = false,
    val isHidden: Boolean = false,
    val locality: String = "Central",
    val headline: String = ""
) {
    /**
     * Inclusive bound: a value of 7 counts as new, 8 does not.
     */
    val isNewUser: Boolean
        get() = daysSinceJoined <= 7

    /**
     * Rounds to one decimal, so 3.14 gives "3.1 km away", using the default locale's decimal
     * separator.
     */
    val formattedDistance: String
        get() = "%.1f km away".format(distanceKm)
}
