/*
 * Sort choices, each paired with a human-readable label string.
 */
package com.example.data.models

enum class SortOption(val label: String) {
    RECENTLY_ACTIVE("Recently active"),
    NEAREST_FIRST("Nearest first"),
    NEWEST_PROFILES("Newest profiles")
}
