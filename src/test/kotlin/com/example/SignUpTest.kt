/*
 * Runs a first launch from onboarding through sign-up to the main tabs. The auth screen's server
 * field is expected to show Backend.url as saved by saveSettings. After Send OTP, the demo code is
 * read from the auth_status text and must already be filled into the OTP field. Once the account
 * is created, the test checks the Discover tab, a connected local chat socket and a start request
 * for LeloBackgroundService.
 */
package com.example

import android.app.Application
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.data.repository.MockLeloRepository
import com.example.data.service.LeloBackgroundService
import com.example.data.socket.SocketConnectionState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows

/** J3: first run through onboarding to sign-up, OTP shown and auto-filled, account created. */
@RunWith(RobolectricTestRunner::class)
class SignUpTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun signUpWithDemoOtpOpensDiscoverConnectedWithServiceStarted() {
        saveSettings()
        launchMain()
        rule.waitForText("Skip")
        rule.onNodeWithText("Skip").performClick()
        rule.waitForText("Get started")
        rule.onNodeWithText("Get started").performClick()
        rule.waitForText("Create account")
        rule.onNodeWithTag("server_url_field").assertTextContains(Backend.url)

        rule.authType("signup_identifier_field", "nadia.${System.nanoTime()}@mail.example")
        rule.authType("signup_name_field", "Nadia")
        rule.authType("signup_password_field", "pass1234")
        rule.authType("signup_birth_year_field", "1996")
        rule.authClick("Send OTP")
        rule.waitForText("Demo OTP received", substring = true)
        // SemanticsProperties.Text holds a list of AnnotatedString; the first one carries the
        // status message.
        val status = rule.onNodeWithTag("auth_status").fetchSemanticsNode().config[SemanticsProperties.Text]
        // Takes the first run of six digits, so a status containing 482913 gives 482913. The !!
        // fails the test if no code is present.
        val otp = Regex("\\d{6}").find(status.first().text)!!.value
        rule.onNodeWithTag("signup_otp_field").assertTextContains(otp)

        rule.authClick("Create account")
        rule.waitForText("Welcome, Nadia!")
        rule.onNodeWithTag("tab_discover").assertExists()
        // The welcome text alone does not show the socket connected, so its state is polled.
        rule.waitFor { MockLeloRepository.localChatSocket.connectionState.value is SocketConnectionState.Connected }
        val started = Shadows.shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedService
        assertEquals(LeloBackgroundService::class.java.name, started.component?.className)
    }
}
