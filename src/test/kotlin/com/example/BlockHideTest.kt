/*
 * Checks that blocking and hiding both remove a user from Discover, that only the blocked user is
 * listed on Me, and that Unblock brings that user back to Discover while the hidden one stays
 * gone. The tall screen qualifier keeps the buttons it clicks clear of the snackbar. Card actions
 * are found by content description within a given user's card, so buttons on other cards never
 * match.
 */
package com.example

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J8: block and hide from Discover; the blocked user is listed on Me and comes back after Unblock. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp") // no snackbar over the buttons used
class BlockHideTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Tests whether any node has the tag, without failing when there is none.
     */
    private fun shown(tag: String) = rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()

    private fun cardAction(userId: String, label: String) =
        rule.onNode(hasContentDescription(label) and hasAnyAncestor(hasTestTag("user_card_$userId"))).performClick()

    @Test
    fun blockHideAndUnblock() {
        val me = Backend.register("Hal")
        val dan = Backend.register("Dan")
        val eve = Backend.register("Eve")
        saveSettings(me, "Hal")
        launchMain()
        // Both cards must be on screen before their buttons can be clicked.
        rule.waitFor { shown("user_card_$dan") && shown("user_card_$eve") }

        // The Block button is matched only inside Dan's card, so Eve's card can't take the click.
        cardAction(dan, "Block")
        rule.waitForText("User blocked")
        cardAction(eve, "Hide")
        rule.waitFor { !shown("user_card_$dan") && !shown("user_card_$eve") }

        rule.onNodeWithTag("tab_me").performClick()
        rule.onNodeWithTag("blocked_$dan").performScrollTo()
        // Hiding must not add Eve to the blocked list.
        rule.waitFor { !shown("blocked_$eve") } // hidden is not blocked
        rule.onNode(hasText("Unblock") and hasAnyAncestor(hasTestTag("blocked_$dan"))).performClick()
        // With Dan unblocked the list is empty, so its empty-state text appears.
        rule.waitForText("No blocked users")

        rule.onNodeWithTag("tab_discover").performClick()
        rule.waitFor { shown("user_card_$dan") }
        // Eve stays hidden after Dan comes back, so hiding is separate from blocking.
        check(!shown("user_card_$eve"))
    }
}
