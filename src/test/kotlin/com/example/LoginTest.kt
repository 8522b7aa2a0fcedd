/*
 * Checks the login journey through the real UI against Backend. Top-level helpers create an
 * account over HTTP, mark onboarding done so the app opens on the auth screen, and fill and submit
 * the login form by test tag and button text. The helpers are internal and are also used by the
 * sign-up and skip tests, so the tags and the preference key here must match the auth screen. The
 * account and settings are written before launchMain is called.
 */
package com.example

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.data.repository.MockLeloRepository
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Registers an account on the stand-in through its OTP flow; returns its identifier. */
internal fun authRegister(name: String, password: String): String {
    // System.nanoTime gives each run its own identifier, so repeated runs against the same Backend
    // don't collide. For example, Omar becomes omar.<nanos>@mail.example.
    val identifier = "${name.lowercase()}.${System.nanoTime()}@mail.example"
    // The OTP is read from the send-otp response and passed straight to signup, so creating the
    // account needs no UI step.
    val otp = Backend.post("/api/auth/send-otp", JSONObject().put("identifier", identifier).put("purpose", "signup")).getString("otp")
    Backend.post("/api/auth/signup", JSONObject().put("identifier", identifier).put("displayName", name)
        .put("password", password).put("birthYear", 1995).put("gender", "Male").put("otp", otp))
    return identifier
}

/** Saves the server setting with onboarding done, so MainActivity opens the auth screen. */
internal fun authSaveSettings() {
    // The flag is written with commit rather than apply, so it is on disk before the activity is
    // launched.
    saveSettings()
    ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("lelo_session_prefs", Context.MODE_PRIVATE)
        .edit().putBoolean("is_onboarding_completed", true).commit()
}

/**
 * Polls for up to 15 seconds. onAllNodesWithTag returns an empty list while the node is absent, so
 * the wait can keep polling instead of failing at once.
 */
internal fun ComposeTestRule.authWaitForTag(tag: String) =
    waitUntil(15_000) { onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

/**
 * performScrollTo first brings fields below the fold into view. performTextReplacement clears any
 * earlier text, so typing into a field again replaces what it held.
 */
internal fun ComposeTestRule.authType(tag: String, text: String) = onNodeWithTag(tag).performScrollTo().performTextReplacement(text)

internal fun ComposeTestRule.authClick(text: String) = onNodeWithText(text).performScrollTo().performClick()

internal fun ComposeTestRule.authLogIn(identifier: String, password: String) {
    authType("login_identifier_field", identifier)
    authType("login_password_field", password)
    authClick("Log in")
}

/** J4: log in with identifier and password; a wrong password shows the server's error first. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun wrongPasswordShowsServerErrorThenLogInOpensMainTabs() {
        val identifier = authRegister("Omar", "rightpass")
        authSaveSettings()
        launchMain()
        rule.waitForText("Sign in")
        // The auth screen opens on sign-up, so the login tab is selected first.
        rule.onNodeWithTag("tab_login").performClick()
        rule.authLogIn(identifier, "wrongpass")
        rule.waitForText("Invalid password")
        // A failed login must leave the auth screen in place.
        rule.onNodeWithTag("auth_screen").assertExists()

        // The fields still hold the wrong attempt; authLogIn replaces both of them.
        rule.authLogIn(identifier, "rightpass")
        rule.waitForText("Welcome, Omar!")
        rule.onNodeWithTag("tab_discover").assertExists()
        // Success is checked in the repository's preferences as well as on screen.
        assertEquals(identifier, MockLeloRepository.preferences.value.email)
        assertEquals(true, MockLeloRepository.preferences.value.isLoggedIn)
    }
}
