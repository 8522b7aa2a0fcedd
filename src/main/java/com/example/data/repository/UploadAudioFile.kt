/*
 * Sends a local audio file to the server's upload endpoint as a base64 JSON body on the IO
 * dispatcher, with the mimeType set to audio/mp4 for every file. Any failure, from reading the
 * file to parsing the reply, is logged and yields null.
 */
package com.example.data.repository

import android.util.Base64
import android.util.Log

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Uploads an audio file to the server.
 * Returns the file URL if successful, or null.
 */
suspend fun MockLeloRepository.uploadAudio(file: File): String? = withContext(Dispatchers.IO) {
    try {
        // Trimming trailing slashes makes a base ending in '/' join as base/api/upload rather than
        // base//api/upload.
        val serverUrl = _preferences.value.currentServerUrl.trimEnd('/')
        val fileBytes = file.readBytes()
        val base64Data = Base64.encodeToString(fileBytes, Base64.NO_WRAP)
        val payload = JSONObject().apply {
            put("data", base64Data)
            put("filename", file.name)
            put("mimeType", "audio/mp4")
        }
        val req = Request.Builder()
            .url("$serverUrl/api/upload")
            .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()
        httpClient.newCall(req).execute().use { res ->
            val responseText = res.body?.string() ?: ""
            // An empty or non-JSON body makes this constructor throw, and the catch below turns
            // that into null.
            val json = JSONObject(responseText)
            if (res.isSuccessful && json.optBoolean("success", false)) {
                val url = json.optString("url")
                Log.i("MockLeloRepository", "Uploaded audio successfully: $url")
                url
            } else null
        }
    } catch (e: Exception) {
        Log.e("MockLeloRepository", "Error uploading audio: ${e.message}", e)
        null
    }
}
