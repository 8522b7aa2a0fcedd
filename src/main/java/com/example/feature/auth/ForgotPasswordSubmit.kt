/*
 * Sends a password reset with the identifier, code and new password held in Compose state, then
 * writes the outcome back into shared state. Success closes the dialog, posts the server message
 * as a non-error status and switches to login.
 */
package com.example.feature.auth

import androidx.compose.runtime.MutableState

import com.example.data.api.LeloAuthClient

internal suspend fun forgotPasswordSubmit(
    isForgotSubmitting: MutableState<Boolean>,
    serverUrl: MutableState<String>,
    forgotIdentifier: MutableState<String>,
    forgotOtp: MutableState<String>,
    forgotNewPassword: MutableState<String>,
    showForgotPasswordDialog: MutableState<Boolean>,
    statusMessage: MutableState<String?>,
    isError: MutableState<Boolean>,
    selectedTab: MutableState<AuthTab>,
    forgotStatus: MutableState<String?>
) {
    // Raised before the suspending call and lowered once it returns.
    isForgotSubmitting.value = true
    val result = LeloAuthClient.forgotPassword(
        serverUrl = serverUrl.value,
        identifier = forgotIdentifier.value,
        otp = forgotOtp.value,
        newPassword = forgotNewPassword.value
    )
    isForgotSubmitting.value = false
    result.onSuccess { msg ->
        showForgotPasswordDialog.value = false
        statusMessage.value = msg
        isError.value = false
        selectedTab.value = AuthTab.LOGIN
    }.onFailure { e ->
        forgotStatus.value = e.message
    }
}
