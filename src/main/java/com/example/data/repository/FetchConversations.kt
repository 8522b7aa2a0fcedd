/*
 * Pulls the user's conversation list from the server and replaces the repository's inbox with it,
 * then starts a background message-history sync for each conversation. The server URL and user id
 * come from _preferences unless they are passed in. The GET runs through httpClient, and the
 * result is built into User, Message and Conversation objects, with fixed defaults for absent
 * participant fields. Any failure is logged and leaves _conversations as it was.
 */
package com.example.data.repository

import android.util.Log

import com.example.data.models.ActivityStatus
import com.example.data.models.Conversation
import com.example.data.models.Message
import com.example.data.models.MessageType
import com.example.data.models.User

import java.util.UUID

import kotlinx.coroutines.launch

import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

/**
 * execute blocks the calling thread, and nothing here switches dispatcher, so the caller's context
 * decides which thread waits on the network.
 */
internal suspend fun MockLeloRepository.fetchConversations(
    serverUrl: String? = null,
    currentUserId: String? = null
) {
    try {
        // Trimming the trailing slash keeps "host/" from producing "host//api/conversations".
        val baseUrl = (serverUrl ?: _preferences.value.currentServerUrl).trimEnd('/')
        val userId = currentUserId ?: _preferences.value.currentUserId
        // A blank URL or user id returns without a request and without touching the inbox.
        if (baseUrl.isBlank() || userId.isBlank()) return

        val url = "$baseUrl/api/conversations?userId=$userId"
        val request = Request.Builder()
            .url(url)
            .get()
            .build()

        // use closes the response on every path, including the early returns below.
        httpClient.newCall(request).execute().use { response ->
            val bodyStr = response.body?.string() ?: ""
            // The body is parsed before the status check, so a non-JSON body throws here and ends
            // in the catch below, even for an error status.
            val jsonResponse = JSONObject(bodyStr)

            // An error status or success false also returns silently and keeps the existing
            // conversations.
            if (!response.isSuccessful) return
            if (!jsonResponse.optBoolean("success", false)) return

            // A missing conversations array counts as empty, so it also ends up clearing the inbox
            // below.
            val convsArr = jsonResponse.optJSONArray("conversations") ?: JSONArray()
            val realConvs = mutableListOf<Conversation>()

            // Each entry yields one Conversation; an entry without unreadCount or updatedAt gets 0
            // and the current time.
            for (i in 0 until convsArr.length()) {
                val cObj = convsArr.getJSONObject(i)
                // getJSONObject throws when participant or lastMessage is missing, which aborts
                // the whole sync and leaves the current inbox untouched.
                val participantObj = cObj.getJSONObject("participant")
                val lastMsgObj = cObj.getJSONObject("lastMessage")

                // Missing participant fields get placeholders, e.g. no age gives 24 and no
                // distanceKm gives 1.2; a missing id stays the empty string.
                val pId = participantObj.optString("id")
                val pDisplayName = participantObj.optString("displayName", "User")
                val pAge = participantObj.optInt("age", 24)
                val pDistance = participantObj.optDouble("distanceKm", 1.2)
                val pGender = participantObj.optString("gender", "Non-binary")
                val pAboutMe = "Active LELO member"

                // Interests, activity status, days since joining, locality and headline are fixed
                // here, not read from the response.
                val participant = User(
                    id = pId,
                    displayName = pDisplayName,
                    age = pAge,
                    distanceKm = pDistance,
                    gender = pGender,
                    interests = listOf("Private Chat", "Connections"),
                    activityStatus = ActivityStatus.OnlineNow,
                    daysSinceJoined = 1,
                    avatarSeed = participantObj.optInt("avatarSeed", 101),
                    locality = "Nearby",
                    headline = pAboutMe
                )

                // Type strings other than the four known ones fall back to TEXT in the when below.
                val msgType = lastMsgObj.optString("type", "TEXT")
                // An explicit isOneTime wins over the type, so a PHOTO marked isOneTime becomes
                // ONE_TIME_PHOTO; without the flag, only the ONE_TIME_PHOTO type counts as
                // one-time.
                val oneTime = lastMsgObj.optBoolean("isOneTime", msgType == "ONE_TIME_PHOTO")
                
                // mediaUrl and voiceDurationSec are checked with isNull because optString on a
                // JSON null returns the text "null", not a Kotlin null.
                val msg = Message(
                    id = lastMsgObj.optString("id", UUID.randomUUID().toString()),
                    senderId = lastMsgObj.optString("senderId"),
                    text = lastMsgObj.optString("text"),
                    timestamp = lastMsgObj.optString("timestamp", "Just now"),
                    isFromMe = lastMsgObj.optBoolean("isFromMe", false),
                    messageType = if (oneTime) MessageType.ONE_TIME_PHOTO else when (msgType) {
                        "PHOTO" -> MessageType.PHOTO
                        "VIDEO" -> MessageType.VIDEO
                        "VOICE" -> MessageType.VOICE
                        "ONE_TIME_PHOTO" -> MessageType.ONE_TIME_PHOTO
                        else -> MessageType.TEXT
                    },
                    mediaUrl = if (lastMsgObj.has("mediaUrl") && !lastMsgObj.isNull("mediaUrl")) lastMsgObj.optString("mediaUrl") else null,
                    allowSave = lastMsgObj.optBoolean("allowSave", false),
                    voiceDuration = if (lastMsgObj.has("voiceDurationSec") && !lastMsgObj.isNull("voiceDurationSec")) lastMsgObj.optInt("voiceDurationSec") else null
                )

                // Without a conversationId the id falls back to "c_" plus the participant id, e.g.
                // "c_42".
                val conv = Conversation(
                    id = cObj.optString("conversationId", "c_${participant.id}"),
                    participant = participant,
                    lastMessage = msg,
                    unreadCount = cObj.optInt("unreadCount", 0),
                    updatedAt = cObj.optLong("updatedAt", System.currentTimeMillis())
                )
                // The list keeps the server's array order; nothing here sorts by updatedAt.
                realConvs.add(conv)
            }

            // Replaces the whole list, and only after every entry parsed; an empty array clears
            // the inbox.
            _conversations.value = realConvs
            Log.i("MockLeloRepository", "Loaded ${realConvs.size} real conversations from SQLite into Inbox.")

            // Sync the message history of every loaded conversation concurrently
            realConvs.forEach { conv ->
                repositoryScope.launch {
                    // These jobs run in repositoryScope and are not awaited, so this function
                    // returns before message histories finish loading.
                    syncMessagesForConversation(conv.id, conv.participant.id)
                }
            }
        }
    } catch (e: Exception) {
        // This catches network errors, JSON parse errors and the missing-field throws above
        // without rethrowing; errors inside the launched sync jobs happen outside this try.
        Log.e("MockLeloRepository", "Error syncing conversations: ${e.message}")
    }
}
