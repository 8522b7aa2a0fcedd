/*
 * Requests a signup OTP for signupIdentifier and, on success, stores the returned code in
 * signupOtp for createSignupAccount to send, marking the OTP as requested.
 */
package com.example.feature.auth

import androidx.compose.runtime.MutableState
import com.example.data.api.LeloAuthClient

internal suspend fun sendSignupOtp(
    isLoading: MutableState<Boolean>,
    serverUrl: MutableState<String>,
    signupIdentifier: MutableState<String>,
    signupOtp: MutableState<String>,
    isOtpRequested: MutableState<Boolean>,
    statusMessage: MutableState<String?>,
    isError: MutableState<Boolean>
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
        // On failure isOtpRequested and signupOtp keep their previous values, and only the status
        // and error flag change.
        isError.value = true
    }
}
