/*
 * Runs three sign-up failures in turn on one auth screen: an identifier that is already
 * registered, a wrong OTP, and an unreachable server. Fields keep their values between steps, so
 * each step replaces only what it changes.
 */
package com.example

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sign-up failures show the server's error (or the network error) and stay on the auth screen. */
@RunWith(RobolectricTestRunner::class)
class SignUpErrorsTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun takenIdentifierWrongOtpAndUnreachableServerShowTheirErrors() {
        val taken = authRegister("Lina", "pass1234")
        authSaveSettings()
        launchMain()
        rule.waitForText("Create account")
        rule.authType("signup_identifier_field", taken)
        rule.authClick("Send OTP")
        rule.waitForText("An account with this identifier already exists")

        // A fresh identifier passes the existing-account check, so the OTP step is reached.
        rule.authType("signup_identifier_field", "sam.${System.nanoTime()}@mail.example")
        rule.authType("signup_name_field", "Sam")
        rule.authType("signup_password_field", "pass1234")
        rule.authClick("Send OTP")
        rule.waitForText("Demo OTP received", substring = true)
        // A non-numeric code must be rejected by the server.
        rule.authType("signup_otp_field", "abc")
        rule.authClick("Create account")
        rule.waitForText("Invalid or expired OTP")

        // Points the server field at loopback port 1, so the next request fails to connect.
        rule.authType("server_url_field", "http://127.0.0.1:1")
        rule.authClick("Send OTP")
        rule.waitForText("Cannot reach server", substring = true)
        rule.onNodeWithTag("auth_screen").assertExists()
    }
}
