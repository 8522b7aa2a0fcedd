/*
 * Checks plan activation against Backend's payment state. The first Activate plan runs before
 * payment is marked; it shows Payment not completed and leaves the tier at TRIAL_9. After
 * /test/mark-paid, the same button activates VIP_499. The tier is read through a getter, so each
 * assert sees the current preferences.
 */
package com.example

import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.example.data.models.SubscriptionTier
import com.example.data.repository.MockLeloRepository
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J18: activating a plan fails while unpaid (plan unchanged, error shown) and succeeds once the stand-in marks it paid. */
@RunWith(RobolectricTestRunner::class)
class PlansTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val tier get() = MockLeloRepository.preferences.value.subscriptionTier

    @Test
    fun activationNeedsPayment() {
        val me = Backend.register("Pat")
        saveSettings(me, "Pat")
        launchMain()
        rule.waitFor { MockLeloRepository.preferences.value.currentUserId == me }
        rule.onNodeWithTag("tab_me").performClick()
        rule.onNodeWithText("View plans").performScrollTo().performClick()
        // Plan cards are tagged plan_ plus the tier id, so this tag follows
        // SubscriptionTier.VIP_499.id.
        rule.onNodeWithTag("plan_${SubscriptionTier.VIP_499.id}").performScrollTo().performClick()

        rule.onNodeWithText("Activate plan").performScrollTo().performClick()
        rule.waitForText("Payment not completed")
        // The failed attempt must not change the stored tier.
        assertEquals(SubscriptionTier.TRIAL_9, tier)

        // activatePlan (PlanActivation.kt) sends the user id "u_active"
        Backend.post("/test/mark-paid", JSONObject().put("userId", "u_active"))
        rule.onNodeWithText("Activate plan").performScrollTo().performClick()
        rule.waitForText("Plan activated")
        assertEquals(SubscriptionTier.VIP_499, tier)
        // A successful activation shows a transaction reference beginning with TXN_.
        rule.onNodeWithTag("transaction_ref").assertTextContains("Transaction: TXN_", substring = true)
    }
}
