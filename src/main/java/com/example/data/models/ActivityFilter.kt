/*
 * Lists the activity filter choices, each carrying its display label.
 */
package com.example.data.models

enum class ActivityFilter(val label: String) {
    ALL("All"),
    ONLINE_NOW("Online now"),
    WITHIN_30_MIN("Active in 30m"),
    TODAY("Active today")
}
