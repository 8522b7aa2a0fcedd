/*
 * Models a user's activity status as a closed set of cases whose toString yields display text.
 */
package com.example.data.models

sealed interface ActivityStatus {
    data object OnlineNow : ActivityStatus {
        override fun toString() = "Online now"
    }
    
    /**
     * Only case carrying data; e.g. timeText "5m ago" renders as "Active 5m ago".
     */
    data class LastActive(val timeText: String) : ActivityStatus {
        override fun toString() = "Active $timeText"
    }
    
    data object Active30MinAgo : ActivityStatus {
        override fun toString() = "Active 30 min ago"
    }
    
    data object ActiveToday : ActivityStatus {
        override fun toString() = "Active today"
    }
    
    data object ActiveRecently : ActivityStatus {
        override fun toString() = "Active recently"
    }
    
    /**
     * Hidden renders as "Status hidden" rather than any activity time.
     */
    data object Hidden : ActivityStatus {
        override fun toString() = "Status hidden"
    }
}
