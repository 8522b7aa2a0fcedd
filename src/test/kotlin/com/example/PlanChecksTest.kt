/*
 * Checks that the Me controls a plan governs follow the subscription: locked on the starting
 * trial, open after VIP_499 is activated. Each control is found by its label and scrolled into
 * view first. Payment is marked on Backend before activation, so the plan flow succeeds in one
 * pass. Stealth mode, the disguised name and media saving are then changed and checked in the
 * preferences.
 */
package com.example

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.example.data.models.SubscriptionTier
import com.example.data.repository.MockLeloRepository
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J17 with J18: the Me controls that a plan governs are locked on the trial and open on VIP Elite Pass. */
@RunWith(RobolectricTestRunner::class)
class PlanChecksTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val prefs get() = MockLeloRepository.preferences.value

    /**
     * Scrolls the labelled node into view and returns it for an assertion or a click.
     */
    private fun control(text: String) = rule.onNodeWithText(text).performScrollTo()

    @Test
    fun controlsFollowThePlan() {
        val me = Backend.register("Vee")
        saveSettings(me, "Vee")
        launchMain()
        rule.waitFor { prefs.currentUserId == me }
        rule.onNodeWithTag("tab_me").performClick()

        // On the trial, stealth mode and the disguised name field are disabled and the upsell text
        // is shown. Media saving is not gated.
        control("Stealth mode").assertIsNotEnabled()
        rule.onNodeWithTag("disguised_app_name").performScrollTo().assertIsNotEnabled()
        rule.onNodeWithText("VIP Elite Pass unlocks this").assertExists()
        control("Allow others to save my media").assertIsEnabled()

        // Payment is marked before activation, so the first Activate plan succeeds; PlansTest
        // covers the unpaid case.
        Backend.post("/test/mark-paid", JSONObject().put("userId", "u_active"))
        control("View plans").performClick()
        rule.onNodeWithTag("plan_${SubscriptionTier.VIP_499.id}").performScrollTo().performClick()
        rule.onNodeWithText("Activate plan").performScrollTo().performClick()
        rule.waitForText("Plan activated")
        rule.onNodeWithContentDescription("Back").performScrollTo().performClick()
        // Waits until no Subscription updated notice remains before the Me controls are used
        // again.
        rule.waitFor { rule.onAllNodesWithText("Subscription updated", substring = true).fetchSemanticsNodes().isEmpty() }

        control("Stealth mode").assertIsEnabled().performClick()
        rule.waitFor { prefs.stealthModeActive }
        rule.onNodeWithTag("disguised_app_name").performScrollTo().performTextReplacement("Calc")
        rule.waitFor { prefs.disguisedAppName == "Calc" }
        // Media saving is checked for a change, not a value, since its starting state is not set
        // here.
        val allowSaving = prefs.allowMediaSavingByOthers
        control("Allow others to save my media").performClick()
        rule.waitFor { prefs.allowMediaSavingByOthers != allowSaving }
    }
}
