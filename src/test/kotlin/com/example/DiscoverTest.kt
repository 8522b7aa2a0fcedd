/*
 * Checks the Discover list against users registered on the Backend, reading the card order from
 * test tags sorted by their vertical position. It walks the Filters sheet through sort, gender,
 * the distance slider (whose upper bound must equal the TRIAL_9 plan's radar distance), and Reset,
 * waiting for the expected list after each step. A Peer for Cara keeps her online, which decides
 * the default "Recently active" order.
 */
package com.example

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.example.data.models.SubscriptionTier
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J7: Discover lists the stand-in's users; filter, sort, distance (capped by the plan) and reset change the list. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class DiscoverTest {
    /**
     * An empty rule is used because the activity is launched by launchMain rather than by the rule
     * itself.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /** User ids of the Discover cards, top to bottom. */
    private fun cards(): List<String> =
        rule.onAllNodes(SemanticsMatcher("card") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("user_card_") == true })
            .fetchSemanticsNodes().sortedBy { it.boundsInRoot.top }
            .map { it.config[SemanticsProperties.TestTag].removePrefix("user_card_") }

    @Test
    fun listsFiltersSortsAndResets() {
        // Birth years and genders make the users distinguishable by filter; Bob is the only
        // "Male", so the gender filter below leaves him alone.
        val me = Backend.register("Dee")
        val alice = Backend.register("Alice", birthYear = 2000, gender = "Female")
        val bob = Backend.register("Bob", birthYear = 1985, gender = "Male")
        val cara = Backend.register("Cara", birthYear = 1995, gender = "Non-binary")
        Peer(cara, "Cara") // online now, so "Recently active" puts her first
        saveSettings(me, "Dee")
        launchMain()
        // Cara leads because she is online; Alice and Bob follow in the backend's order.
        rule.waitFor { cards() == listOf(cara, alice, bob) }

        rule.onNodeWithText("Filters").performClick()
        rule.waitForText("Active filters: 0")
        rule.onNodeWithTag("sort_NEAREST_FIRST").performClick() // all 1.5 km away: the stand-in's order
        rule.waitFor { cards() == listOf(alice, bob, cara) }
        rule.onNodeWithTag("gender_Male").performClick()
        rule.waitFor { cards() == listOf(bob) }
        // Two filters are active: the changed sort and the gender choice.
        rule.onNodeWithText("Active filters: 2").assertExists()

        val slider = rule.onNodeWithTag("distance_slider")
        // The slider's upper bound is read from its semantics range.
        val range = slider.fetchSemanticsNode().config[SemanticsProperties.ProgressBarRangeInfo].range
        assertEquals(SubscriptionTier.TRIAL_9.getMaxRadarDistanceKm(), range.endInclusive)
        // At 1 km nobody remains, since everyone is 1.5 km away.
        slider.performSemanticsAction(SemanticsActions.SetProgress) { it(1f) }
        rule.waitForText("No people match your filters")

        rule.onNodeWithText("Reset").performClick()
        // Reset restores both the default order and the full list.
        rule.waitFor { cards() == listOf(cara, alice, bob) }
        rule.onNodeWithText("Active filters: 0").assertExists()
    }
}
