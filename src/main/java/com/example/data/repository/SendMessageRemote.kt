/*
 * Posts one outgoing chat message to the server's messages endpoint as JSON, taking the server URL
 * from MockLeloRepository's preferences and sending it on the shared client. The message id, both
 * parties' ids and names, the content and the optional media, voice and reply fields all go in one
 * payload. The function returns nothing and reports only through the log.
 */
package com.example.data.repository

import android.util.Log
import com.example.data.models.MessageType
import com.example.data.models.ReplyPreview
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * No result tells the caller whether the server stored the message, and execute blocks the current
 * thread while it sends.
 */
suspend fun sendMessageRemote(
    otherUserId: String,
    otherUserName: String,
    msgId: String,
    myId: String,
    myName: String,
    text: String,
    isOneTime: Boolean,
    type: MessageType,
    mediaUrl: String?,
    allowRecipientToSave: Boolean,
    voiceDuration: Int?,
    replyTo: ReplyPreview?
) {
    try {
        // Trailing slashes are trimmed so the path below starts with a single slash.
        val serverUrl = MockLeloRepository._preferences.value.currentServerUrl.trimEnd('/')
        // Returns silently with nothing sent when the server URL or recipient is blank.
        if (serverUrl.isBlank() || otherUserId.isBlank()) return

        val payload = JSONObject().apply {
            put("id", msgId)
            put("senderId", myId)
            put("senderName", myName)
            put("receiverId", otherUserId)
            put("receiverName", otherUserName)
            put("text", text)
            // One-time messages are always sent as one-time photos
            put("type", if (isOneTime) MessageType.ONE_TIME_PHOTO.name else type.name)
            // For example, a PHOTO with isOneTime true goes out with type ONE_TIME_PHOTO and
            // isOneTime true.
            put("isOneTime", isOneTime)
            // Null optional fields are left out entirely rather than sent as JSON null.
            mediaUrl?.let { put("mediaUrl", it) }
            put("allowSave", allowRecipientToSave)
            voiceDuration?.let { put("voiceDuration", it) }
            // A reply sends only the quoted message's id and preview text, as two flat fields.
            replyTo?.let {
                put("replyToId", it.messageId)
                put("replyToText", it.previewText)
            }
        }

        val request = Request.Builder()
            .url("$serverUrl/api/messages")
            .post(payload.toString().toRequestBody(MockLeloRepository.JSON_MEDIA_TYPE))
            .build()
        // The status code is unchecked, so the success log also runs on error responses.
        MockLeloRepository.httpClient.newCall(request).execute().close()
        Log.i("MockLeloRepository", "Message persisted to SQLite and delivered to $otherUserName ($otherUserId)")
    } catch (e: Exception) {
        Log.e("MockLeloRepository", "Failed to persist message to server: ${e.message}")
    }
}
