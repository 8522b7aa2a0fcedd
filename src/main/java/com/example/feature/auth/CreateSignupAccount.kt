package com.example.feature.auth

import com.example.data.api.LeloAuthClient

internal suspend fun createSignupAccount(
    onCompleteAuth: (String, String, String, String) -> Unit,
    isLoading: androidx.compose.runtime.MutableState<Boolean>,
    statusMessage: androidx.compose.runtime.MutableState<String?>,
    isError: androidx.compose.runtime.MutableState<Boolean>,
    serverUrl: androidx.compose.runtime.MutableState<String>,
    signupIdentifier: androidx.compose.runtime.MutableState<String>,
    signupName: androidx.compose.runtime.MutableState<String>,
    signupPassword: androidx.compose.runtime.MutableState<String>,
    signupBirthYear: androidx.compose.runtime.MutableIntState,
    signupGender: androidx.compose.runtime.MutableState<String>,
    signupOtp: androidx.compose.runtime.MutableState<String>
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
    isLoading.value = false
    if (result.success) {
        statusMessage.value = result.message
        isError.value = false
        val finalName = result.user?.displayName ?: signupName.value
        val finalId = result.user?.id ?: finalName
        val finalEmail = result.user?.identifier ?: signupIdentifier.value
        onCompleteAuth(finalName, finalId, finalEmail, serverUrl.value)
    } else {
        statusMessage.value = result.message
        isError.value = true
    }
}
