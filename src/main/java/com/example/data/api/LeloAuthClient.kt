/*
 * Wraps the backend's auth endpoints in suspend functions that POST JSON and never throw: login
 * and signup return an AuthResult, while the OTP and password-reset calls return a Result<String>.
 * Every call goes through post, which builds the URL, runs the request on one shared OkHttpClient
 * and turns the reply into a JSONObject with an ok flag. authCall and resultCall run that work on
 * Dispatchers.IO and map the reply, or any exception, into the caller's result type.
 */
package com.example.data.api

import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Account calls against the backend's /api/auth endpoints. A failure carries the server's
 * "error" text, or the network error when the server could not be reached.
 */
object LeloAuthClient {
    private const val TAG = "LeloAuthClient"

    /**
     * A single client serves all calls, and these timeouts bound how long a caller waits before it
     * gets the network-error result.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .writeTimeout(8, TimeUnit.SECONDS)
        .build()

    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * ok is true only when the HTTP status is 2xx and the JSON also has success true; body is
     * always a JSONObject, made up by post when the response was not JSON.
     */
    private class Reply(val ok: Boolean, val body: JSONObject)

    suspend fun login(baseUrl: String, identifier: String, password: String): AuthResult =
        authCall(
            baseUrl,
            "/api/auth/login",
            JSONObject().apply {
                put("identifier", identifier.trim())
                put("password", password)
            }
        )

    suspend fun signup(
        baseUrl: String,
        identifier: String,
        displayName: String,
        password: String,
        birthYear: Int,
        gender: String,
        otp: String
    ): AuthResult =
        authCall(
            baseUrl,
            "/api/auth/signup",
            JSONObject().apply {
                put("identifier", identifier.trim())
                put("displayName", displayName.trim())
                put("password", password)
                put("birthYear", birthYear)
                put("gender", gender)
                put("otp", otp.trim())
            }
        )

    /** Requests an OTP for "signup" or "forgot_password"; succeeds with the OTP the server returns, if any. */
    suspend fun sendOtp(baseUrl: String, identifier: String, purpose: String): Result<String> =
        resultCall(
            baseUrl,
            "/api/auth/send-otp",
            JSONObject().apply {
                put("identifier", identifier.trim())
                put("purpose", purpose)
            }
        ) { it.optString("otp") }

    /** Sets a new password after OTP verification; succeeds with the server's message. */
    suspend fun forgotPassword(
        serverUrl: String,
        identifier: String,
        otp: String,
        newPassword: String
    ): Result<String> =
        resultCall(
            serverUrl,
            "/api/auth/forgot-password",
            JSONObject().apply {
                put("identifier", identifier.trim())
                put("otp", otp.trim())
                put("newPassword", newPassword)
            }
        ) { it.optString("message", "Password updated") }

    /**
     * On success the message defaults to "Success", and user and token stay null when absent or
     * blank; a rejected reply carries only the error text, and a thrown exception becomes a
     * network-error message.
     */
    private suspend fun authCall(baseUrl: String, path: String, body: JSONObject): AuthResult =
        withContext(Dispatchers.IO) {
            try {
                val reply = post(baseUrl, path, body)
                if (reply.ok) {
                    AuthResult(
                        success = true,
                        message = reply.body.optString("message", "Success"),
                        user = reply.body.optJSONObject("user")?.let(::parseUser),
                        token = reply.body.stringOrNull("token")
                    )
                } else {
                    AuthResult(success = false, message = errorOf(reply.body))
                }
            } catch (e: Exception) {
                Log.e(TAG, "$path failed: ${e.message}")
                AuthResult(success = false, message = networkError(e))
            }
        }

    /**
     * Works like authCall, but onSuccess picks the returned string from the reply body, e.g.
     * sendOtp succeeds with an empty string when the reply has no otp field. Failures carry their
     * text in an Exception inside Result.failure.
     */
    private suspend fun resultCall(
        baseUrl: String,
        path: String,
        body: JSONObject,
        onSuccess: (JSONObject) -> String
    ): Result<String> = withContext(Dispatchers.IO) {
        try {
            val reply = post(baseUrl, path, body)
            if (reply.ok) Result.success(onSuccess(reply.body))
            else Result.failure(Exception(errorOf(reply.body)))
        } catch (e: Exception) {
            Log.e(TAG, "$path failed: ${e.message}")
            Result.failure(Exception(networkError(e)))
        }
    }

    private fun post(baseUrl: String, path: String, body: JSONObject): Reply {
        // Surrounding spaces and trailing slashes on baseUrl are dropped before the path is
        // appended, e.g. "host/" plus "/api/auth/login" gives "host/api/auth/login".
        val request = Request.Builder()
            .url(baseUrl.trim().trimEnd('/') + path)
            .post(body.toString().toRequestBody(JSON))
            .build()
        client.newCall(request).execute().use { response ->
            val text = response.body?.string() ?: ""
            // An empty or non-JSON body, such as an HTML error page, becomes an error object that
            // names the HTTP code, so errorOf still has text to show.
            val obj = try {
                JSONObject(text)
            } catch (e: Exception) {
                JSONObject().put("error", "Unexpected server response (HTTP ${response.code})")
            }
            return Reply(response.isSuccessful && obj.optBoolean("success", false), obj)
        }
    }

    /**
     * Returns null when id is missing or blank, which leaves AuthResult.user null; identifier
     * falls back to the email field, and missing numbers default to 0.
     */
    private fun parseUser(obj: JSONObject): AuthUser? {
        val id = obj.optString("id")
        if (id.isBlank()) return null
        return AuthUser(
            id = id,
            identifier = obj.stringOrNull("identifier") ?: obj.optString("email"),
            displayName = obj.optString("displayName"),
            birthYear = obj.optInt("birthYear", 0),
            gender = obj.optString("gender"),
            subscriptionTier = obj.optString("subscriptionTier", "none"),
            trialDaysRemaining = obj.optInt("trialDaysRemaining", 0)
        )
    }

    /**
     * Prefers "error", then "message", skipping values that are blank or JSON null.
     */
    private fun errorOf(obj: JSONObject): String =
        obj.stringOrNull("error") ?: obj.stringOrNull("message") ?: "Request failed"

    private fun networkError(e: Exception): String =
        "Cannot reach server: ${e.message ?: e.javaClass.simpleName}"

    /**
     * Unlike optString, this treats a missing key, a JSON null and a blank string alike as null,
     * so the callers' fallbacks apply.
     */
    private fun JSONObject.stringOrNull(key: String): String? =
        if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotBlank() } else null
}
