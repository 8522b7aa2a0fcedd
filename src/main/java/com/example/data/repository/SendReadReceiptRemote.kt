/*
 * Asks the server to mark the other user's messages to the current user as read, posting the two
 * ids as JSON through MockLeloRepository's shared client.
 */
package com.example.data.repository

import android.util.Log
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Nothing is returned and failures are only logged, so callers cannot tell whether the receipt was
 * stored; serverUrl is used exactly as given.
 */
suspend fun sendReadReceiptRemote(serverUrl: String, otherUserId: String, myId: String) {
    try {
        // senderId is the other user, so their messages to myId become read.
        val payload = JSONObject().apply {
            put("senderId", otherUserId)
            put("readerId", myId)
        }
        val request = Request.Builder()
            .url("$serverUrl/api/messages/mark-read")
            .post(payload.toString().toRequestBody(MockLeloRepository.JSON_MEDIA_TYPE))
            .build()
        // The response is closed unchecked, and errors are only logged below.
        MockLeloRepository.httpClient.newCall(request).execute().close()
    } catch (e: Exception) {
        Log.e("MockLeloRepository", "Error calling /api/messages/mark-read: ${e.message}")
    }
}
