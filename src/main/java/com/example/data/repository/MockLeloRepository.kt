package com.example.data.repository

import android.util.Log

import com.example.data.models.ActivityStatus
import com.example.data.models.Message
import com.example.data.models.MessageDeliveryStatus
import com.example.data.models.MessageType
import com.example.data.models.OneTimeMediaState
import com.example.data.models.ReplyPreview
import com.example.data.models.User

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

object MockLeloRepository {

    suspend fun syncDiscoverUsers(serverUrl: String? = null, currentUserId: String? = null): Int = withContext(Dispatchers.IO) {
        val targetServerUrl = serverUrl ?: _preferences.value.currentServerUrl
        val targetUserId = currentUserId ?: _preferences.value.currentUserId

        val cleanServerUrl = targetServerUrl.trimEnd()
        Log.d("MockLeloRepository", "Syncing discover users from $cleanServerUrl for current user [$targetUserId]")
        _isRefreshing.value = true
        try {
            val url = "$cleanServerUrl/api/users?currentUserId=${URLEncoder.encode(targetUserId, "UTF-8")}"
            val request = Request.Builder()
                .url(url)
                .get()
                .build()

            httpClient.newCall(request).execute().use { response ->
                val bodyStr = response.body?.string() ?: ""
                val jsonResponse = org.json.JSONObject(bodyStr)

                if (response.isSuccessful && jsonResponse.optBoolean("success", false)) {
                    val usersArray = jsonResponse.optJSONArray("users") ?: org.json.JSONArray()
                    val fetchedUsers = mutableListOf<User>()

                    for (i in 0 until usersArray.length()) {
                        val obj = usersArray.getJSONObject(i)
                        val id = obj.optString("")
                        val name = obj.optString("displayName", "User")
                        val age = obj.optInt("age", 25)
                        val distance = obj.optDouble("distanceKm", 1.5)
                        val gender = obj.optString("gender", "Non-binary")
                        val seed = obj.optInt("avatarSeed", 101)
                        val locality = obj.optString("locality", "Nearby")
                        val headline = obj.optString("headline", "Active LELO member")
                        val photoUrlStr = obj.optString("mockPhotoUrl", "").takeIf { it.isNotBlank() }
                        val activityStatusStr = obj.optString("activityStatus", "Online now")

                        val activityStatus = when {
                            activityStatusStr.contains("30", ignoreCase = true) -> ActivityStatus.Active30MinAgo
                            activityStatusStr.contains("recent", ignoreCase = true) -> ActivityStatus.ActiveRecently
                            activityStatusStr.contains("today", ignoreCase = true) -> ActivityStatus.ActiveToday
                            activityStatusStr.contains("hidden", ignoreCase = true) -> ActivityStatus.Hidden
                            else -> ActivityStatus.OnlineNow
                        }

                        val interestsArray = obj.optJSONArray("interests")
                        val interests = mutableListOf<String>()
                        if (interestsArray == null) {
                            interests.addAll(listOf("Private Chat", "Connections"))
                        } else {
                            for (j in 0 until interestsArray.length()) {
                                interests.add(interestsArray.getString(j))
                            }
                        }

                        val daysSinceJoined = obj.optInt("daysSinceJoined", 1)

                        fetchedUsers.add(User(
                            id = id,
                            firstName = name,
                            age = age,
                            distanceKm = distance,
                            gender = gender,
                            interests = interests,
                            activityStatus = activityStatus,
                            daysSinceJoined = daysSinceJoined,
                            seedIndex = seed,
                            photoUrl = photoUrlStr,
                            locality = locality,
                            bio = headline
                        ))
                    }

                    _allUsers.value = fetchedUsers
                    Log.i("MockLeloRepository", "Loaded ${fetchedUsers.size} real users from SQLite into Discover feed.")
                } else {
                    Log.w("MockLeloRepository", "Failed to load discover users: ${jsonResponse.optString("error")}")
                }
            }
        } catch (e: Exception) {
            Log.e("MockLeloRepository", "Exception in syncDiscoverUsers: ${e.message}")
        } finally {
            _isRefreshing.value = false
        }
    }

    suspend fun syncMessagesForConversation(otherUserId: String, convId: String) {
        withContext(Dispatchers.IO) {
            val serverUrl = _preferences.value.currentServerUrl.trimEnd()
            val currentUserId = _preferences.value.currentUserId
            if (serverUrl.isBlank() || currentUserId.isBlank() || otherUserId.isBlank()) return@withContext

            try {
                val url = "$serverUrl/api/messages?user1=${URLEncoder.encode(currentUserId, "UTF-8")}&user2=${URLEncoder.encode(otherUserId, "UTF-8")}"
                val request = Request.Builder().url(url).get().build()
                httpClient.newCall(request).execute().use { response ->
                    val bodyStr = response.body?.string() ?: ""
                    val jsonResponse = org.json.JSONObject(bodyStr)
                    if (response.isSuccessful && jsonResponse.optBoolean("success", false)) {
                        val messagesArray = jsonResponse.optJSONArray("messages") ?: org.json.JSONArray()
                        val loadedMessages = mutableListOf<Message>()

                        for (j in 0 until messagesArray.length()) {
                            val mObj = messagesArray.getJSONObject(j)
                            val senderId = mObj.optString("senderId", mObj.optString("sender_id", ""))
                            val isFromMe = senderId.equals(currentUserId, ignoreCase = true) ||
                                    senderId.equals(_preferences.value.displayName, ignoreCase = true)

                            val typeStr = mObj.optString("type", "TEXT")
                            val isOneTime: Boolean = mObj.optBoolean("isOneTime", mObj.optBoolean("is_one_time", false))
                            val voiceDurVal: Int? = if (mObj.has("voiceDuration") && !mObj.isNull("voiceDuration")) mObj.optInt("voiceDuration") 
                            else if (mObj.has("voice_duration") && !mObj.isNull("voice_duration")) mObj.optInt("voice_duration") else null
                            val replyToMsgId: String? = if (mObj.has("") && !mObj.isNull("")) mObj.optString("") else null
                            val replyToTxtStr: String? = if (mObj.has("replyToText") && !mObj.isNull("replyToText")) mObj.optString("replyToText") else null
                            val reply = if (replyToMsgId != null && replyToTxtStr != null) {
                                ReplyPreview(replyToMsgId, "", replyToTxtStr)
                            } else null
                            val mUrl: String? = if (mObj.has("mediaUrl") && !mObj.isNull("mediaUrl")) mObj.optString("mediaUrl") 
                            else if (mObj.has("media_url") && !mObj.isNull("media_url")) mObj.optString("media_url") else null
                            val allowSaveVal: Boolean = if (mObj.has("allowSave")) mObj.optBoolean("allowSave") 
                            else if (mObj.has("allow_save")) mObj.optBoolean("allow_save") else false
                            val deliveryStatusStr = mObj.optString("status", if (mObj.optBoolean("is_read", false)) "READ" else "DELIVERED")
                            val deliveryStatus = when (deliveryStatusStr) {
                                "SENT" -> MessageDeliveryStatus.SENT
                                "DELIVERED" -> MessageDeliveryStatus.DELIVERED
                                "READ" -> MessageDeliveryStatus.READ
                                else -> MessageDeliveryStatus.DELIVERED
                            }
                            val openStatusStr = mObj.optString("oneTimeState", "")
                            val oneTimeState = when (openStatusStr) {
                                "UNOPENED" -> OneTimeMediaState.UNOPENED
                                "OPENED_EXPIRED" -> OneTimeMediaState.OPENED_EXPIRED
                                else -> if (isOneTime) OneTimeMediaState.UNOPENED else null
                            }

                            loadedMessages.add(
                                Message(
                                    id = mObj.optString("", java.util.UUID.randomUUID().toString()),
                                    senderId = senderId,
                                    text = mObj.optString("text", ""),
                                    timestamp = mObj.optString("timestamp", mObj.optString("created_at", "Just now")),
                                    isFromMe = isFromMe,
                                    type = when {
                                        isOneTime -> MessageType.ONE_TIME_PHOTO
                                        typeStr == "TEXT" -> MessageType.TEXT
                                        typeStr == "PHOTO" -> MessageType.PHOTO
                                        typeStr == "VIDEO" -> MessageType.VIDEO
                                        typeStr == "VOICE" -> MessageType.VOICE
                                        typeStr == "CALL_AUDIO" -> MessageType.CALL_AUDIO
                                        typeStr == "CALL_VIDEO" -> MessageType.CALL_VIDEO
                                        typeStr == "MISSED_AUDIO_CALL" -> MessageType.MISSED_AUDIO_CALL
                                        typeStr == "MISSED_VIDEO_CALL" -> MessageType.MISSED_VIDEO_CALL
                                        typeStr == "ONE_TIME_PHOTO" -> MessageType.ONE_TIME_PHOTO
                                        else -> MessageType.TEXT
                                    },
                                    mediaUrl = mUrl,
                                    voiceDurationSeconds = voiceDurVal,
                                    allowSave = allowSaveVal,
                                    replyTo = reply,
                                    oneTimeState = oneTimeState,
                                    deliveryStatus = deliveryStatus
                                )
                            )
                        }

                        if (loadedMessages.isNotEmpty()) {
                            val current = _messagesMap.value.toMutableMap()
                            current[convId] = loadedMessages
                            current["" + otherUserId] = loadedMessages
                            current[otherUserId] = loadedMessages
                            _messagesMap.value = current
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("MockLeloRepository", "Error syncing messages: ${e.message}")
            }
        }
    }
}
