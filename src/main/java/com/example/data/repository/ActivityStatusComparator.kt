/*
 * Maps each user's activity status to a fixed rank and compares the ranks, so users who share a
 * status compare as equal.
 */
package com.example.data.repository

import com.example.data.models.ActivityStatus
import com.example.data.models.User

// Orders users from most recently active to hidden.
class ActivityStatusComparator : Comparator<User> {
    override fun compare(a: User, b: User): Int {
        // With no else branch, a new status subtype must get a rank here for this to compile.
        fun rank(u: User) = when (u.activityStatus) {
            is ActivityStatus.OnlineNow -> 0
            is ActivityStatus.ActiveRecently -> 1
            is ActivityStatus.Active30MinAgo -> 2
            is ActivityStatus.ActiveToday -> 3
            is ActivityStatus.LastActive -> 4
            is ActivityStatus.Hidden -> 5
        }
        return compareValues(rank(a), rank(b))
    }
}
