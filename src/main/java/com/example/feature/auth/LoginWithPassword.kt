/*
 * Logs in through LeloAuthClient.login with the identifier and password from shared Compose state,
 * following the same pattern as createSignupAccount. The loading and error flags bracket the call,
 * the result message goes to statusMessage, and success calls onCompleteAuth.
 */
package com.example.feature.auth

import androidx.compose.runtime.MutableState
import com.example.data.api.LeloAuthClient

internal suspend fun loginWithPassword(
    onCompleteAuth: (String, String, String, String) -> Unit,
    isLoading: MutableState<Boolean>,
    statusMessage: MutableState<String?>,
    isError: MutableState<Boolean>,
    serverUrl: MutableState<String>,
    loginIdentifier: MutableState<String>,
    loginPassword: MutableState<String>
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
