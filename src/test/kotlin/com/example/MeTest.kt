/*
 * Exercises the Me tab for a registered account and checks each control through
 * MockLeloRepository's preferences, not only the screen. toggle records a flag, taps its label and
 * waits until the flag differs, so it works whichever way the flag starts. The whole journey is
 * one ordered test. Later steps wait for fixed values, such as photo visibility being off after
 * the info dialog is confirmed. The final links each leave Me and come back before the next one is
 * tapped.
 */
package com.example

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.example.core.theme.ThemeMode
import com.example.data.models.UserPreferences
import com.example.data.repository.MockLeloRepository
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J17: Me shows the account; each control the trial plan allows changes its preference; dialogs and the screens it opens. */
@RunWith(RobolectricTestRunner::class)
class MeTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * This is a getter, so each read sees the current value of the preferences flow rather than a
     * snapshot taken at construction.
     */
    private val prefs get() = MockLeloRepository.preferences.value

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * It waits for a change, not a target value. If a flag starts true, one tap must make it
     * false; if it starts false, the tap must make it true.
     */
    private fun toggle(label: String, field: (UserPreferences) -> Boolean) {
        val before = field(prefs)
        click(label)
        rule.waitFor { field(prefs) != before }
    }

    @Test
    fun accountControlsDialogsAndLinks() {
        val me = Backend.register("Mia")
        saveSettings(me, "Mia")
        launchMain()
        // Waiting for currentUserId confirms the saved session is loaded before the Me tab is
        // opened.
        rule.waitFor { prefs.currentUserId == me }
        rule.onNodeWithTag("tab_me").performClick()
        // The account's identifier, derived from the name Mia, is expected to be shown on Me.
        rule.waitForText("Mia@mail.example")
        rule.onNodeWithText("Mia").assertExists()

        toggle("Photo visibility") { it.photoVisibility }
        toggle("Show online status") { it.onlineStatusVisibility }
        toggle("Show last active") { it.lastActiveVisibility }
        toggle("Allow others to save my media") { it.allowMediaSavingByOthers }
        toggle("App lock") { it.appLockEnabled }
        toggle("Biometric unlock") { it.biometricUnlockEnabled }
        click("Light")
        rule.waitFor { prefs.themeMode == ThemeMode.LIGHT }
        // The choice must also be shown as selected, not only stored.
        rule.onNodeWithText("Light").assertIsSelected()

        click("Edit")
        rule.onNodeWithTag("edit_name").performTextReplacement("Mia Rose")
        rule.onNodeWithText("Save").performClick()
        rule.waitForText("Mia Rose")
        assertEquals("Mia Rose", prefs.displayName)

        rule.onNodeWithContentDescription("Photo visibility info").performScrollTo().performClick()
        rule.waitForText("Profile photos")
        // Confirming in the info dialog must leave photo visibility off, whatever value the
        // earlier toggle left.
        rule.onNodeWithTag("toggle_photo_visibility_confirm").performClick()
        rule.waitFor { !prefs.photoVisibility }

        click("Preview app lock")
        // In the preview, a tap on the sensor icon completes the verification.
        rule.onNodeWithContentDescription("Fingerprint Sensor").performClick()
        rule.waitForText("Verified Successfully!")
        rule.onNodeWithTag("dismiss_app_lock_preview").performClick()

        click("Public profile")
        // Public profile shows the auth screen here; its Skip is tapped to return before the next
        // link.
        rule.onNodeWithTag("auth_skip").performClick()
        click("Local live chat")
        rule.onNodeWithTag("local_live_chat_screen").assertExists()
        // Each opened screen is left through its Back button, so the next entry on Me can be
        // found.
        rule.onNodeWithContentDescription("Back").performClick()
        click("View plans")
        rule.waitForText("Activate plan")
        rule.onNodeWithContentDescription("Back").performClick()
        click("Show onboarding")
        rule.onNodeWithTag("onboarding_screen").assertExists()
    }
}
