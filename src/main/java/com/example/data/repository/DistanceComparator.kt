/*
 * Orders users by distanceKm from smallest to largest, so the nearest users come first.
 */
package com.example.data.repository

import com.example.data.models.User

class DistanceComparator : Comparator<User> {
    override fun compare(a: User, b: User): Int = compareValues(a.distanceKm, b.distanceKm)
}
