/*
 * Walks the forgot-password dialog from the login tab against the Backend: the typed identifier
 * carries into the dialog, submit stays disabled until an OTP is requested, and the issued code
 * never appears on screen. A wrong code is tried first and must surface the server's error; the
 * correct code then updates the password, closes the dialog and returns to the login form. Signing
 * in with the new password must reach the welcome screen and set isLoggedIn.
 */
package com.example

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.example.data.repository.MockLeloRepository
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J5: the reset dialog requests an OTP that only the account's owner receives (a wrong one keeps it open with the server's error), sets a new password, returns to the login tab; it logs in. */
@RunWith(RobolectricTestRunner::class)
class ForgotPasswordTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun resetPasswordThenLogInWithIt() {
        // authRegister returns the identifier that the login and reset fields are filled with.
        val identifier = authRegister("Rita", "oldpass1")
        authSaveSettings()
        launchMain()
        rule.waitForText("Sign in")
        rule.onNodeWithTag("tab_login").performClick()
        rule.authType("login_identifier_field", identifier)
        rule.onNodeWithTag("forgot_password_button").performScrollTo().performClick()
        rule.waitForText("Reset password")
        // The identifier typed on the login tab is carried into the dialog.
        rule.onNodeWithTag("forgot_identifier_field").assertTextContains(identifier)
        // Submit stays disabled before any OTP has been requested.
        rule.onNodeWithTag("forgot_submit").assertIsNotEnabled()
        rule.onNodeWithText("Send OTP").performClick()
        rule.waitForText("OTP sent", substring = true)
        // The code goes to the account's owner alone: the requester is neither shown it nor given it.
        val otp = Backend.get("${Backend.url}/test/otp?purpose=forgot_password&identifier=$identifier").getString("otp")
        rule.onAllNodesWithText(otp, substring = true).assertCountEquals(0)
        rule.onNodeWithTag("forgot_new_password_field").performTextReplacement("newpass1")
        // "abc" cannot be the issued code, so the server rejects it.
        rule.onNodeWithTag("forgot_otp_field").performTextReplacement("abc")
        rule.onNodeWithTag("forgot_submit").performClick()
        rule.waitForText("Invalid or expired OTP")
        rule.onNodeWithTag("forgot_otp_field").performTextReplacement(otp)
        rule.onNodeWithTag("forgot_submit").performClick()
        rule.waitForText("Password updated", substring = true)
        // The dialog has closed and the login form is showing again.
        rule.onNodeWithTag("forgot_submit").assertDoesNotExist()
        rule.onNodeWithTag("login_password_field").assertExists()

        rule.authLogIn(identifier, "newpass1")
        rule.waitForText("Welcome, Rita!")
        assertEquals(true, MockLeloRepository.preferences.value.isLoggedIn)
    }
}
