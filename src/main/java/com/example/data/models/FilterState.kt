/*
 * Holds discovery filter settings and counts how many differ from their defaults.
 */
package com.example.data.models

data class FilterState(
    val activityFilter: ActivityFilter = ActivityFilter.ALL,
    val newProfilesOnly: Boolean = false,
    val minAge: Int = 18,
    val maxAge: Int = 50,
    val maxDistanceKm: Float = 35f,
    val genderPreference: String = "All",
    val selectedInterests: Set<String> = emptySet(),
    val sortBy: SortOption = SortOption.RECENTLY_ACTIVE,
    val currentLocation: String = "Detecting location..."
) {
    /**
     * Age range counts once even if both bounds change; each interest counts separately, so two
     * interests plus a new sort give 3.
     */
    val activeCount: Int get() {
        var count = 0
        // Compared values must match the constructor defaults.
        if (activityFilter != ActivityFilter.ALL) count++
        if (newProfilesOnly) count++
        if (minAge != 18 || maxAge != 50) count++
        if (maxDistanceKm != 35f) count++
        if (genderPreference != "All") count++
        if (selectedInterests.isNotEmpty()) count += selectedInterests.size
        if (sortBy != SortOption.RECENTLY_ACTIVE) count++
        return count
    }
}
