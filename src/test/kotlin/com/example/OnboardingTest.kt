/*
 * Walks the onboarding pager from a fresh install where only the server setting is saved, checking
 * each slide by its title. It goes Next, taps dot 2, then Skip to the last slide, where Skip is
 * gone, then Get started. It ends by checking that the auth screen replaced onboarding and that
 * is_onboarding_completed is stored in lelo_session_prefs. authSaveSettings writes that same flag
 * to bypass onboarding.
 */
package com.example

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J2: Next pages, a dot jumps to its page, Skip reaches the last slide, Get started opens the auth screen. */
@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun pageSkipAndFinishOpensAuthScreen() {
        saveSettings()
        launchMain()
        rule.waitForText("Meet people nearby")
        rule.onNodeWithText("Next").performClick()
        rule.waitForText("Chat in real time")
        rule.onNodeWithTag("onboarding_dot_2").performClick()
        rule.waitForText("Voice and video calls")
        rule.onNodeWithText("Skip").performClick()
        rule.waitForText("Your privacy first")
        rule.onNodeWithText("Skip").assertDoesNotExist()
        rule.onNodeWithText("Get started").performClick()
        rule.authWaitForTag("auth_screen")
        rule.onNodeWithTag("onboarding_screen").assertDoesNotExist()
        assertTrue(ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("lelo_session_prefs", Context.MODE_PRIVATE).getBoolean("is_onboarding_completed", false))
    }
}
