/*
 * Shows one received photo full screen on a black background, with a sender header on top and a
 * notice at the bottom. FLAG_SECURE is set on the hosting Activity window for as long as the
 * viewer stays composed. RemotePhoto fetches the image through loadRemoteBitmap, which reads the
 * whole URL stream on the IO dispatcher and then decodes it. Until a bitmap exists, RemotePhoto
 * shows a status line in its place.
 */
package com.example.feature.chat

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.view.WindowManager
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import com.example.data.models.Message

/** The photo at [url], filling its box, with a line in its place while it loads or if it fails. */
@Composable
internal fun BoxScope.RemotePhoto(url: String?, description: String) {
    // Both states are remembered without a key, so they persist across recompositions at this call
    // site.
    var bitmap by remember { mutableStateOf<Bitmap?>(null) }
    var isLoading by remember { mutableStateOf(true) }
    // Keyed on url, so the load restarts when the URL changes, and the effect's coroutine is
    // cancelled if the composable leaves composition.
    LaunchedEffect(url) {
        bitmap = loadRemoteBitmap(url)
        // Set after every attempt, whether or not a bitmap came back, so a failure switches the
        // text from "Loading photo…" to "Photo unavailable".
        isLoading = false
    }
    // Copied to a local val so the null check smart-casts, since a delegated var cannot be
    // smart-cast.
    val image = bitmap
    if (image != null) {
        Image(
            bitmap = image.asImageBitmap(),
            contentDescription = description,
            contentScale = ContentScale.Fit,
            modifier = Modifier.fillMaxSize()
        )
    } else {
        Text(
            text = if (isLoading) "Loading photo…" else "Photo unavailable",
            color = Color.White,
            modifier = Modifier.align(Alignment.Center)
        )
    }
}

/** Downloads an image on the IO dispatcher; null when the URL is missing or unreadable. */
internal suspend fun loadRemoteBitmap(url: String?): Bitmap? {
    // A null, empty or blank URL returns null before any thread switch or network access.
    if (url.isNullOrBlank()) return null
    return withContext(Dispatchers.IO) {
        try {
            // use closes the stream even if readBytes throws, and the whole body is held in memory
            // before decoding.
            val bytes = URL(url).openStream().use { it.readBytes() }
            // decodeByteArray returns null for bytes it cannot decode, so a response that is not
            // an image yields null without an exception.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (e: Exception) {
            // Any exception, such as a malformed URL or an IO failure, is logged with its message
            // and turned into a null result.
            Log.e("OneTimeMediaViewer", "Failed to load image: ${e.message}")
            null
        }
    }
}

/**
 * Full-screen view of a one-time photo. Closing calls onDismiss, which expires the photo.
 */
@Composable
fun OneTimeMediaViewerScreen(
    senderName: String,
    message: Message,
    onDismiss: () -> Unit
) {
    // Screenshots and screen recording are blocked while the photo is shown.
    val window = (LocalContext.current as? Activity)?.window
    // The flag is added on entry and cleared in onDispose when the viewer leaves composition. If
    // the context is not an Activity, window is null and neither call runs.
    DisposableEffect(window) {
        window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        onDispose { window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .testTag("one_time_media_viewer")
    ) {
        // Drawn first, so the header and notice declared after it in the Box are layered on top of
        // the photo.
        RemotePhoto(message.mediaUrl, "One-time photo")

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onDismiss, content = OneTimeMediaViewerScreenSlots.closeAndExpireIcon)
            Column {
                Text(senderName, color = Color.White, fontWeight = FontWeight.Bold)
                Text("One-time photo", color = Color(0xAAFFFFFF), style = MaterialTheme.typography.labelSmall)
            }
        }

        // align(BottomCenter) pins the notice to the bottom, and navigationBarsPadding keeps it
        // above the system navigation bar.
        Surface(
            color = Color(0xCC000000),
            shape = RoundedCornerShape(12.dp),
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(12.dp)
                .fillMaxWidth(),
            content = OneTimeMediaViewerScreenSlots.antiSaveNotice
        )
    }
}
