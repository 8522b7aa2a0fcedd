/*
 * Tests the rules behind Discover through MockLeloRepository: filtering, distance capped by plan,
 * sorting, FilterState.activeCount and SubscriptionTier.fromId. Before each test, a throwaway
 * local HttpServer serves a fixed five-user feed that the repository syncs through
 * syncDiscoverUsers, so the users carry known ages, distances, genders, interests, statuses and
 * join ages. Each check sets a filter and a tier on the shared repository, then reads the first
 * value of filteredUsers. Because the repository is a single object, its state outlives each call,
 * so every check sets both the filter and the tier.
 */
package com.example

import com.example.data.models.ActivityFilter
import com.example.data.models.FilterState
import com.example.data.models.SortOption
import com.example.data.models.SubscriptionTier
import com.example.data.models.SubscriptionTier.MONTHLY_199
import com.example.data.models.SubscriptionTier.NONE
import com.example.data.models.SubscriptionTier.TRIAL_9
import com.example.data.models.SubscriptionTier.VIP_499
import com.example.data.repository.MockLeloRepository
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules behind J7: MockLeloRepository.filteredUsers, FilterState.activeCount, SubscriptionTier.fromId. */
@RunWith(RobolectricTestRunner::class)
class FilterRulesTest {
    /**
     * MockLeloRepository is an object, so settings made here persist across calls and tests.
     */
    private val repo = MockLeloRepository

    /** Loads five users through the repository's own sync, from a feed with the fields the stand-in leaves out. */
    @Before
    fun loadUsers() {
        // Builds one user record as JSON text; interests is spliced in raw, so an empty string
        // yields an empty array.
        fun u(id: String, age: Int, km: Double, gender: String, interests: String, status: String, days: Int) =
            """{"id":"$id","displayName":"$id","age":$age,"distanceKm":$km,"gender":"$gender","interests":[$interests],"activityStatus":"$status","daysSinceJoined":$days}"""
        // Distances of 2, 5, 20, 45 and 120 km straddle every plan radius tested below.
        val body = """{"success":true,"users":[${listOf(
            u("a", 20, 5.0, "Female", "\"Music\"", "Online now", 30),
            u("b", 30, 20.0, "Male", "\"Hiking\"", "Active within 30 min", 3),
            u("c", 45, 45.0, "Female", "\"Music\",\"Art\"", "Active today", 7),
            u("d", 25, 120.0, "Non-binary", "\"Art\"", "Active recently", 1),
            u("e", 35, 2.0, "Male", "", "Status hidden", 100)).joinToString(",")}]}""".toByteArray()
        // Port 0 lets the system choose a free port, which is read back from server.address for
        // the sync URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/api/users") { ex -> ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) } }
        server.start()
        // runBlocking makes the sync finish before the size check, and finally stops the server
        // even if the sync throws.
        try { runBlocking { repo.syncDiscoverUsers("http://127.0.0.1:${server.address.port}", "me") } } finally { server.stop(0) }
        assertEquals(5, repo.allUsers.value.size)
    }

    /**
     * The defaults, a 150 km filter and the VIP plan, exclude nobody, so only the argument under
     * test narrows the list.
     */
    private fun ids(filter: FilterState = FilterState(maxDistanceKm = 150f), tier: SubscriptionTier = VIP_499): List<String> {
        repo.setFilterState(filter)
        repo.setSubscriptionTier(tier)
        return runBlocking { repo.filteredUsers.first() }.map { it.id }
    }

    /**
     * Sorted and joined so that a check ignores order: ids e, b, d become "bde".
     */
    private fun set(filter: FilterState) = ids(filter).sorted().joinToString("")

    @Test
    fun distanceIsCappedByThePlanRadius() {
        // The filter allows 150 km, but the NONE plan caps it at 10, so only a at 5 km and e at 2
        // km remain.
        assertEquals(listOf("a", "e"), ids(tier = NONE))                       // 10 km
        assertEquals(listOf("a", "b", "e"), ids(tier = TRIAL_9))               // 35 km
        assertEquals(listOf("a", "b", "c", "e"), ids(tier = MONTHLY_199))      // 50 km
        // The order a, d, b, c, e is the same as the RECENTLY_ACTIVE order in sortOrders.
        assertEquals(listOf("a", "d", "b", "c", "e"), ids(tier = VIP_499))     // 150 km
        assertEquals(listOf("a", "e"), ids(FilterState(maxDistanceKm = 5f)))   // the filter's own, smaller radius
    }

    @Test
    fun ageGenderActivityNewInterestsAndBlockedFilters() {
        // Both age bounds are inclusive: b at 30, d at 25 and e at 35 pass, while a at 20 and c at
        // 45 fail.
        assertEquals("bde", set(FilterState(maxDistanceKm = 150f, minAge = 25, maxAge = 35)))
        assertEquals("be", set(FilterState(maxDistanceKm = 150f, genderPreference = "Male")))
        // Gender matching ignores case: "female" still finds a and c.
        assertEquals("ac", set(FilterState(maxDistanceKm = 150f, genderPreference = "female")))
        assertEquals("a", set(FilterState(maxDistanceKm = 150f, activityFilter = ActivityFilter.ONLINE_NOW)))
        assertEquals("ab", set(FilterState(maxDistanceKm = 150f, activityFilter = ActivityFilter.WITHIN_30_MIN)))
        // TODAY keeps every status except e's hidden one.
        assertEquals("abcd", set(FilterState(maxDistanceKm = 150f, activityFilter = ActivityFilter.TODAY)))
        // New profiles are b, c and d, joined 3, 7 and 1 days ago; a at 30 and e at 100 drop out.
        assertEquals("bcd", set(FilterState(maxDistanceKm = 150f, newProfilesOnly = true)))
        assertEquals("cd", set(FilterState(maxDistanceKm = 150f, selectedInterests = setOf("Art"))))
        // Interests match if any one matches: a and c through Music, b through Hiking.
        assertEquals("abc", set(FilterState(maxDistanceKm = 150f, selectedInterests = setOf("Music", "Hiking"))))
        repo.blockUser("a")
        repo.hideUser("b")
        assertEquals("cde", set(FilterState(maxDistanceKm = 150f)))
        repo.unblockUser("a")
        // Unblocking brings a back, while b stays hidden.
        assertEquals("acde", set(FilterState(maxDistanceKm = 150f)))
    }

    @Test
    fun sortOrders() {
        assertEquals(listOf("a", "d", "b", "c", "e"), ids(FilterState(maxDistanceKm = 150f, sortBy = SortOption.RECENTLY_ACTIVE)))
        // Ascending distance: e 2, a 5, b 20, c 45, d 120 km.
        assertEquals(listOf("e", "a", "b", "c", "d"), ids(FilterState(maxDistanceKm = 150f, sortBy = SortOption.NEAREST_FIRST)))
        // Fewest days since joining first: d 1, b 3, c 7, a 30, e 100.
        assertEquals(listOf("d", "b", "c", "a", "e"), ids(FilterState(maxDistanceKm = 150f, sortBy = SortOption.NEWEST_PROFILES)))
    }

    @Test
    fun activeCountAndTierIds() {
        // A location alone counts as no active filter.
        assertEquals(0, FilterState(currentLocation = "Pune").activeCount)
        // An age range counts once, even though both of its ends changed.
        assertEquals(1, FilterState(minAge = 20, maxAge = 40).activeCount)
        assertEquals(1, FilterState(maxDistanceKm = 34f).activeCount)
        // Positional arguments set eight fields away from their defaults, and each one counts
        // once.
        assertEquals(8, FilterState(ActivityFilter.TODAY, true, 18, 49, 10f, "Male", setOf("Art", "Music"), SortOption.NEAREST_FIRST).activeCount)

        assertEquals(MONTHLY_199, SubscriptionTier.fromId("plan_199"))
        // Plan ids match regardless of case.
        assertEquals(VIP_499, SubscriptionTier.fromId("PLAN_499"))
        assertEquals(TRIAL_9, SubscriptionTier.fromId("trial_9"))
        // An id that matches no plan falls back to TRIAL_9.
        assertEquals(TRIAL_9, SubscriptionTier.fromId("gold"))
    }
}
