/*
 * Submits a signup through LeloAuthClient.signup using the fields held in shared Compose state. It
 * writes the outcome into the status and error states, and on success passes name, id, identifier
 * and server URL to onCompleteAuth. The OTP it sends comes from signupOtp, which sendSignupOtp
 * fills.
 */
package com.example.feature.auth

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.data.api.LeloAuthClient

internal suspend fun createSignupAccount(
    onCompleteAuth: (String, String, String, String) -> Unit,
    isLoading: MutableState<Boolean>,
    statusMessage: MutableState<String?>,
    isError: MutableState<Boolean>,
    serverUrl: MutableState<String>,
    signupIdentifier: MutableState<String>,
    signupName: MutableState<String>,
    signupPassword: MutableState<String>,
    signupBirthYear: MutableIntState,
    signupGender: MutableState<String>,
    signupOtp: MutableState<String>
) {
    isLoading.value = true
    statusMessage.value = "Creating SQLite user account..."
    isError.value = false
    val result = LeloAuthClient.signup(
        baseUrl = serverUrl.value,
        identifier = signupIdentifier.value,
        displayName = signupName.value,
        password = signupPassword.value,
        birthYear = signupBirthYear.intValue,
        gender = signupGender.value,
        otp = signupOtp.value
    )
    // Loading is cleared before branching, so both outcomes end with loading off.
    isLoading.value = false
    if (result.success) {
        statusMessage.value = result.message
        isError.value = false
        val finalName = result.user?.displayName ?: signupName.value
        // Without a returned user, the id falls back to the name, so signing up as "Ana" reports
        // "Ana" as both name and id.
        val finalId = result.user?.id ?: finalName
        val finalEmail = result.user?.identifier ?: signupIdentifier.value
        onCompleteAuth(finalName, finalId, finalEmail, serverUrl.value)
    } else {
        statusMessage.value = result.message
        isError.value = true
    }
}
