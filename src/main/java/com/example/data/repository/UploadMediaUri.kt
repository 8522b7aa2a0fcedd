/*
 * Uploads an image or video Uri with the same base64 JSON request used for audio and returns the
 * server's URL or null. Images go through getOptimizedImageBytes first and fall back to the raw
 * stream, while videos are always read raw. The whole file is held in memory twice, once as bytes
 * and once as base64 text.
 */
package com.example.data.repository

import android.content.Context
import android.net.Uri
import android.util.Base64
import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Uploads an image or video Uri to the server using base64.
 * Returns the file URL path if successful, or null if it fails.
 */
suspend fun MockLeloRepository.uploadMedia(context: Context, uri: Uri, isVideo: Boolean): String? = withContext(Dispatchers.IO) {
    try {
        val serverUrl = _preferences.value.currentServerUrl.trimEnd('/')
        val bytes = if (!isVideo) {
            // If getOptimizedImageBytes yields null, the raw stream is read instead. If the stream
            // cannot be opened either, the function returns null before any request is sent.
            getOptimizedImageBytes(context, uri) ?: context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return@withContext null
        } else {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return@withContext null
        }
        val base64Data = Base64.encodeToString(bytes, Base64.NO_WRAP)
        val ext = if (isVideo) ".mp4" else ".jpg"
        val mime = if (isVideo) "video/mp4" else "image/jpeg"
        // The name comes from the current time, e.g. upload_<millis>.jpg, and the Uri's own name
        // is never sent.
        val filename = "upload_${System.currentTimeMillis()}$ext"

        val payload = JSONObject().apply {
            put("data", base64Data)
            put("filename", filename)
            put("mimeType", mime)
        }

        val req = Request.Builder()
            .url("$serverUrl/api/upload")
            .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()

        httpClient.newCall(req).execute().use { res ->
            val bodyStr = res.body?.string() ?: ""
            val json = JSONObject(bodyStr)
            if (res.isSuccessful && json.optBoolean("success", false)) {
                val url = json.optString("url")
                Log.i("MockLeloRepository", "Uploaded media successfully: $url")
                url
            } else null
        }
    } catch (e: Exception) {
        Log.e("MockLeloRepository", "Error uploading media: ${e.message}", e)
        null
    }
}
