/*
 * Orders users by days since joining, smallest first, so the newest members come first.
 */
package com.example.data.repository

import com.example.data.models.User

class DaysSinceJoinedComparator : Comparator<User> {
    override fun compare(a: User, b: User): Int = compareValues(a.daysSinceJoined, b.daysSinceJoined)
}
