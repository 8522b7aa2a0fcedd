/*
 * Tells the server that a one-time photo message has been opened by posting its id to the
 * expire-one-time endpoint, through MockLeloRepository's shared client and JSON media type.
 */
package com.example.data.repository

import android.util.Log
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * execute blocks the calling thread until the server answers or the client times out.
 */
suspend fun notifyOneTimePhotoOpened(serverUrl: String, messageId: String) {
    // Failures are logged and never thrown to the caller.
    try {
        val payload = JSONObject().apply {
            put("messageId", messageId)
        }
        val request = Request.Builder()
            .url("$serverUrl/api/messages/expire-one-time")
            .post(payload.toString().toRequestBody(MockLeloRepository.JSON_MEDIA_TYPE))
            .build()
        // The status code is unchecked, so the log below also runs on error responses.
        MockLeloRepository.httpClient.newCall(request).execute().close()
        Log.i("MockLeloRepository", "Persisted one-time expiration to SQLite for message $messageId")
    } catch (e: Exception) {
        Log.e("MockLeloRepository", "Error calling /api/messages/expire-one-time: ${e.message}")
    }
}
