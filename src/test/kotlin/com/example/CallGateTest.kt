/*
 * Checks that the call buttons on Discover run LeloApp's permission and plan checks before any
 * call starts: a missing microphone permission shows the voice-call reason, and a plan without
 * video calls opens the plans screen. Permissions are never granted here, so the first check's
 * failure path is the one reached.
 */
package com.example

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.example.data.models.SubscriptionTier
import com.example.data.repository.MockLeloRepository
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Discover's call buttons pass LeloApp's permission and plan checks before a call starts. */
@RunWith(RobolectricTestRunner::class)
class CallGateTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun callButtonsFollowPermissionAndPlan() {
        val me = Backend.register("Ivy")
        Backend.register("Jay")
        saveSettings(me, "Ivy")
        launchMain()
        rule.waitForText("Jay")

        // No microphone permission: the call waits for the prompt, and a refusal says why.
        rule.onNodeWithContentDescription("Voice call").performClick()
        // With no microphone permission granted in this test, the voice call doesn't start and the
        // user is told why.
        rule.waitForText("Microphone permission is required for voice calls")

        // Plus Pass has no video calls: the plans open instead of a call.
        MockLeloRepository.setSubscriptionTier(SubscriptionTier.MONTHLY_199)
        rule.onNodeWithContentDescription("Video call").performClick()
        rule.waitForText("Upgrade your plan to make video calls")
        // "Activate plan" is the subscription screen's button label, so finding it shows the plans
        // opened in place of a call.
        rule.waitForText("Activate plan")
    }
}
