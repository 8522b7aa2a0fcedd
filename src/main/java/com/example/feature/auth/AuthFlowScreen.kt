/*
 * Renders one scrolling screen for sign-up, log-in and a password-reset dialog, keeping every
 * field, flag and message in remembered MutableStates declared at the top. Buttons launch the
 * suspend helpers on a main-thread scope and pass them the state holders themselves, so those
 * helpers can write loading flags, status text and OTP steps straight back into what is drawn. The
 * server address field sits above both forms and feeds every request, and the tab only chooses
 * which form is composed. The reset dialog has its own busy flag and status, and is reset each
 * time it is opened from the log-in form.
 */
package com.example.feature.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.example.core.components.LeloWordmark
import com.example.core.theme.LeloError
import com.example.core.theme.LeloPrimary
import com.example.core.theme.LeloSuccess
import com.example.data.repository.MockLeloRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Sign-up and log-in against the server in the server address field, which starts from the saved
 * setting. onLoginSuccess gets (name, userId, email, serverUrl); Skip calls onSkip.
 */
@Composable
fun AuthFlowScreen(
    onLoginSuccess: (String, String, String, String) -> Unit,
    onSkip: () -> Unit
) {
    // Each reply from the auth server is applied to this screen's state on the main thread.
    val scope = rememberCoroutineScope { Dispatchers.Main }

    // The TabRow index is this value's ordinal, so AuthTab's entries must stay in the same order
    // as the tabs below: sign-up first, log-in second.
    val selectedTab = remember { mutableStateOf(AuthTab.SIGNUP) }
    // Read once on first composition; a later change to the saved setting does not reach a field
    // that is already shown.
    val serverUrl = remember { mutableStateOf(MockLeloRepository.preferences.value.currentServerUrl) }
    // One flag gates Send OTP, Create account and Log in together; while it is true none of the
    // three can be pressed.
    val isLoading = remember { mutableStateOf(false) }
    // Null hides the status line; isError picks its color.
    val statusMessage = remember { mutableStateOf<String?>(null) }
    val isError = remember { mutableStateOf(false) }

    val signupIdentifier = remember { mutableStateOf("") }
    val signupName = remember { mutableStateOf("") }
    val signupPassword = remember { mutableStateOf("") }
    // 0 is the empty field's value: the text field shows nothing for it, and clearing the field
    // stores 0.
    val signupBirthYear = remember { mutableIntStateOf(2000) }
    val signupGender = remember { mutableStateOf("Female") }
    val signupOtp = remember { mutableStateOf("") }
    // Handed to sendSignupOtp; while false the sign-up OTP field is not composed.
    val isOtpRequested = remember { mutableStateOf(false) }

    val loginIdentifier = remember { mutableStateOf("") }
    val loginPassword = remember { mutableStateOf("") }

    // The reset dialog keeps its own busy flag, so its buttons don't follow isLoading and the main
    // buttons don't follow it.
    val showForgotPasswordDialog = remember { mutableStateOf(false) }
    val isForgotSubmitting = remember { mutableStateOf(false) }
    val forgotIdentifier = remember { mutableStateOf("") }
    val forgotOtp = remember { mutableStateOf("") }
    val forgotNewPassword = remember { mutableStateOf("") }
    // Step 1 shows only the identifier; from step 2 on, the OTP and new-password fields appear and
    // Set new password can be enabled. It is handed to sendForgotOtp, and the Forgot password
    // button puts it back to 1.
    val forgotStep = remember { mutableIntStateOf(1) }
    val forgotStatus = remember { mutableStateOf<String?>(null) }

    // Padding comes after verticalScroll, so it pads the scrolled content rather than the
    // viewport, while the background fills the whole screen behind it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(24.dp)
            .testTag("auth_screen"),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End
        ) {
            TextButton(onClick = onSkip, modifier = Modifier.testTag("auth_skip")) {
                Text("Skip")
            }
        }
        LeloWordmark()
        Spacer(Modifier.height(16.dp))

        // One address field for all forms; the reset dialog reads it too, so a changed address
        // applies to every request sent from this screen.
        AuthField(serverUrl, "Server address", "server_url_field", keyboardType = KeyboardType.Uri)
        Spacer(Modifier.height(12.dp))

        TabRow(selectedTabIndex = selectedTab.value.ordinal) {
            Tab(
                selected = selectedTab.value == AuthTab.SIGNUP,
                onClick = { selectedTab.value = AuthTab.SIGNUP },
                text = { Text("Sign up") },
                modifier = Modifier.testTag("tab_signup")
            )
            Tab(
                selected = selectedTab.value == AuthTab.LOGIN,
                onClick = { selectedTab.value = AuthTab.LOGIN },
                text = { Text("Sign in") },
                modifier = Modifier.testTag("tab_login")
            )
        }
        Spacer(Modifier.height(12.dp))

        // Only the chosen form is composed, but its states live above this when, so text typed in
        // one tab is kept when switching away and back.
        when (selectedTab.value) {
            AuthTab.SIGNUP -> {
                AuthField(signupIdentifier, "Email or phone", "signup_identifier_field")
                AuthField(signupName, "Display name", "signup_name_field")
                AuthField(signupPassword, "Password", "signup_password_field", isPassword = true)
                // Keeps at most four digits: typing "19a85x" leaves "1985", so 1985 is stored;
                // "20001" becomes 2000; an empty or all-letter entry gives null and so 0, which
                // shows as an empty field. A leading zero is lost, since "0199" shows as "199".
                OutlinedTextField(
                    value = if (signupBirthYear.intValue == 0) "" else signupBirthYear.intValue.toString(),
                    onValueChange = { text ->
                        signupBirthYear.intValue = text.filter { it.isDigit() }.take(4).toIntOrNull() ?: 0
                    },
                    label = { Text("Birth year") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth().testTag("signup_birth_year_field")
                )
                Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Gender", color = MaterialTheme.colorScheme.onBackground)
                    // The chosen option's text is stored as is, so signupGender holds one of these
                    // three strings.
                    listOf("Female", "Male", "Other").forEach { option ->
                        FilterChip(
                            selected = signupGender.value == option,
                            onClick = { signupGender.value = option },
                            label = { Text(option) }
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                // The click returns at once; sendSignupOtp runs in a coroutine and gets the state
                // holders rather than their values, so it reads them when it runs.
                AuthButton("Send OTP", enabled = !isLoading.value) {
                    scope.launch {
                        sendSignupOtp(isLoading, serverUrl, signupIdentifier, signupOtp, isOtpRequested, statusMessage, isError)
                    }
                }
                // The OTP field is composed only once isOtpRequested is true; Create account below
                // has no such condition and is enabled whenever nothing is loading.
                if (isOtpRequested.value) {
                    AuthField(signupOtp, "OTP", "signup_otp_field", keyboardType = KeyboardType.Number)
                }
                AuthButton("Create account", enabled = !isLoading.value) {
                    scope.launch {
                        createSignupAccount(
                            onLoginSuccess, isLoading, statusMessage, isError, serverUrl,
                            signupIdentifier, signupName, signupPassword, signupBirthYear, signupGender, signupOtp
                        )
                    }
                }
            }
            AuthTab.LOGIN -> {
                AuthField(loginIdentifier, "Email or phone", "login_identifier_field")
                AuthField(loginPassword, "Password", "login_password_field", isPassword = true)
                AuthButton("Log in", enabled = !isLoading.value) {
                    scope.launch {
                        loginWithPassword(onLoginSuccess, isLoading, statusMessage, isError, serverUrl, loginIdentifier, loginPassword)
                    }
                }
                // Copies the log-in identifier into the dialog and clears the OTP, new password,
                // step and status, so every opening starts at step 1 without a previous attempt's
                // values.
                TextButton(
                    onClick = {
                        forgotIdentifier.value = loginIdentifier.value
                        forgotOtp.value = ""
                        forgotNewPassword.value = ""
                        forgotStep.intValue = 1
                        forgotStatus.value = null
                        showForgotPasswordDialog.value = true
                    },
                    modifier = Modifier.testTag("forgot_password_button")
                ) {
                    Text("Forgot password?")
                }
            }
        }

        // Shown below whichever form is open, in LeloError when isError is true and LeloSuccess
        // otherwise.
        statusMessage.value?.let { message ->
            Spacer(Modifier.height(12.dp))
            Text(
                text = message,
                color = if (isError.value) LeloError else LeloSuccess,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.testTag("auth_status")
            )
        }
    }

    // Placed after the Column; as a dialog it opens in its own window over the screen.
    if (showForgotPasswordDialog.value) {
        // Dismissing or Cancel only hides the dialog; its fields are cleared the next time Forgot
        // password is pressed.
        AlertDialog(
            onDismissRequest = { showForgotPasswordDialog.value = false },
            title = { Text("Reset password") },
            text = {
                Column {
                    AuthField(forgotIdentifier, "Account email or phone", "forgot_identifier_field")
                    // Stays enabled at step 2, so the code can be requested again with the same or
                    // a changed identifier.
                    AuthButton("Send OTP", enabled = !isForgotSubmitting.value) {
                        scope.launch {
                            sendForgotOtp(isForgotSubmitting, serverUrl, forgotIdentifier, forgotStep, forgotStatus)
                        }
                    }
                    if (forgotStep.intValue >= 2) {
                        AuthField(forgotOtp, "OTP", "forgot_otp_field", keyboardType = KeyboardType.Number)
                        AuthField(forgotNewPassword, "New password", "forgot_new_password_field", isPassword = true)
                    }
                    forgotStatus.value?.let { message ->
                        Text(
                            text = message,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.testTag("forgot_status")
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            // The only call that gets the main screen's status, error flag, tab
                            // and the dialog's visibility as well as the dialog's own fields.
                            forgotPasswordSubmit(
                                isForgotSubmitting, serverUrl, forgotIdentifier, forgotOtp, forgotNewPassword,
                                showForgotPasswordDialog, statusMessage, isError, selectedTab, forgotStatus
                            )
                        }
                    },
                    enabled = forgotStep.intValue >= 2 && !isForgotSubmitting.value,
                    modifier = Modifier.testTag("forgot_submit")
                ) {
                    Text("Set new password")
                }
            },
            dismissButton = {
                TextButton(onClick = { showForgotPasswordDialog.value = false }) {
                    Text("Cancel")
                }
            }
        )
    }
}

/**
 * A single-line field bound two-way to state. keyboardType's default may read isPassword because
 * defaults are evaluated in order, so a password field gets the password keyboard unless one is
 * passed; the OTP fields pass Number and are not masked.
 */
@Composable
private fun AuthField(
    state: MutableState<String>,
    label: String,
    tag: String,
    isPassword: Boolean = false,
    keyboardType: KeyboardType = if (isPassword) KeyboardType.Password else KeyboardType.Text
) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp).testTag(tag)
    )
}

/**
 * Full-width 48dp button in LeloPrimary with white text, shared by every action on this screen so
 * they look alike.
 */
@Composable
private fun AuthButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).height(48.dp),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = LeloPrimary)
    ) {
        Text(text, color = Color.White)
    }
}
