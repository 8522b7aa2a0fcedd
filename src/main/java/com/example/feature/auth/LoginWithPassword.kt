package com.example.feature.auth

import com.example.data.api.LeloAuthClient

internal suspend fun loginWithPassword(
    onCompleteAuth: (String, String, String, String) -> Unit,
    isLoading: androidx.compose.runtime.MutableState<Boolean>,
    statusMessage: androidx.compose.runtime.MutableState<String?>,
    isError: androidx.compose.runtime.MutableState<Boolean>,
    serverUrl: androidx.compose.runtime.MutableState<String>,
    loginIdentifier: androidx.compose.runtime.MutableState<String>,
    loginPassword: androidx.compose.runtime.MutableState<String>
) {
    isLoading.value = true
    statusMessage.value = "Authenticating with SQLite database..."
    isError.value = false
    val result = LeloAuthClient.login(
        baseUrl = serverUrl.value,
        identifier = loginIdentifier.value,
        password = loginPassword.value
    )
    isLoading.value = false
    if (result.success) {
        statusMessage.value = result.message
        isError.value = false
        val finalName = result.user?.displayName ?: loginIdentifier.value.substringBefore("@")
        val finalId = result.user?.id ?: finalName
        val finalEmail = result.user?.identifier ?: loginIdentifier.value
        onCompleteAuth(finalName, finalId, finalEmail, serverUrl.value)
    } else {
        statusMessage.value = result.message
        isError.value = true
    }
}
