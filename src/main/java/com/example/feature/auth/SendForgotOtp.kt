package com.example.feature.auth

import com.example.data.api.LeloAuthClient

internal suspend fun sendForgotOtp(
    isForgotSubmitting: androidx.compose.runtime.MutableState<Boolean>,
    serverUrl: androidx.compose.runtime.MutableState<String>,
    forgotIdentifier: androidx.compose.runtime.MutableState<String>,
    forgotStep: androidx.compose.runtime.MutableIntState,
    forgotStatus: androidx.compose.runtime.MutableState<String?>
) {
    isForgotSubmitting.value = true
    val result = LeloAuthClient.sendOtp(
        baseUrl = serverUrl.value,
        identifier = forgotIdentifier.value,
        purpose = "forgot_password"
    )
    isForgotSubmitting.value = false
    result.onSuccess {
        // Step 2: enter the OTP sent to the account, which only its owner receives
        forgotStep.intValue = 2
        forgotStatus.value = "OTP sent! Enter the code sent to ${forgotIdentifier.value.trim()}"
    }.onFailure { e ->
        forgotStatus.value = e.message
    }
}
