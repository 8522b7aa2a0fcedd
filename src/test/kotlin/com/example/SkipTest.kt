/*
 * Checks that Skip on the auth screen, reached with onboarding already marked done, opens the
 * bottom navigation without logging in. Both screens are awaited by tag through authWaitForTag,
 * and isLoggedIn must stay false.
 */
package com.example

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.example.data.repository.MockLeloRepository
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J6: Skip on the auth screen opens the main tabs without signing in. */
@RunWith(RobolectricTestRunner::class)
class SkipTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun skipOpensMainTabs() {
        authSaveSettings()
        launchMain()
        rule.authWaitForTag("auth_skip")
        rule.onNodeWithTag("auth_skip").performClick()
        rule.authWaitForTag("bottom_navigation")
        rule.onNodeWithTag("auth_screen").assertDoesNotExist()
        assertFalse(MockLeloRepository.preferences.value.isLoggedIn)
    }
}
