/*
 * Requests a forgot-password OTP for forgotIdentifier and moves the caller's forgotStep to 2 only
 * when the send succeeds, reporting progress through forgotStatus.
 */
package com.example.feature.auth

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.data.api.LeloAuthClient

internal suspend fun sendForgotOtp(
    isForgotSubmitting: MutableState<Boolean>,
    serverUrl: MutableState<String>,
    forgotIdentifier: MutableState<String>,
    forgotStep: MutableIntState,
    forgotStatus: MutableState<String?>
) {
    isForgotSubmitting.value = true
    val result = LeloAuthClient.sendOtp(
        baseUrl = serverUrl.value,
        identifier = forgotIdentifier.value,
        purpose = "forgot_password"
    )
    isForgotSubmitting.value = false
    // On failure the step stays unchanged and forgotStatus takes the exception's message, which
    // can be null.
    result.onSuccess {
        // Step 2: enter the OTP sent to the account, which only its owner receives
        forgotStep.intValue = 2
        forgotStatus.value = "OTP sent! Enter the code sent to ${forgotIdentifier.value.trim()}"
    }.onFailure { e ->
        forgotStatus.value = e.message
    }
}
