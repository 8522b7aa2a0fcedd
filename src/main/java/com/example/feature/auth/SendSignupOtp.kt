package com.example.feature.auth

import com.example.data.api.LeloAuthClient

internal suspend fun sendSignupOtp(
    isLoading: androidx.compose.runtime.MutableState<Boolean>,
    serverUrl: androidx.compose.runtime.MutableState<String>,
    signupIdentifier: androidx.compose.runtime.MutableState<String>,
    signupOtp: androidx.compose.runtime.MutableState<String>,
    isOtpRequested: androidx.compose.runtime.MutableState<Boolean>,
    statusMessage: androidx.compose.runtime.MutableState<String?>,
    isError: androidx.compose.runtime.MutableState<Boolean>
) {
    isLoading.value = true
    val result = LeloAuthClient.sendOtp(
        baseUrl = serverUrl.value,
        identifier = signupIdentifier.value,
        purpose = "signup"
    )
    isLoading.value = false
    result.onSuccess { otp ->
        signupOtp.value = otp
        isOtpRequested.value = true
        statusMessage.value = "Demo OTP received: $otp (auto-filled)"
        isError.value = false
    }.onFailure { e ->
        statusMessage.value = e.message
        isError.value = true
    }
}
