// The platform camera API is used on purpose: it needs no extra library, and its test shadow can
// feed preview frames.
@file:Suppress("DEPRECATION")

package com.example.feature.calls

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.graphics.YuvImage
import android.hardware.Camera
import android.util.Base64
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.core.components.AbstractAvatar
import com.example.core.theme.LeloBackground
import com.example.core.theme.LeloError
import com.example.core.theme.LeloSecondary
import com.example.core.theme.LeloSuccess
import com.example.data.models.User
import com.example.data.repository.MockLeloRepository
import com.example.data.socket.LocalChatSocket
import java.io.ByteArrayOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Drives one video call from callState: effects keyed on it start or stop the ring-back tone, run
 * the one-second timer, end an unanswered call after 30 s and open the camera only while
 * connected. Socket events are collected for the screen's lifetime, and teardown goes through
 * CallScreenDisposableEffect. onDismiss receives the elapsed seconds, or 0 when nobody answered.
 */
@Composable
fun VideoCallScreen(
    user: User,
    roomId: String,
    isIncoming: Boolean,
    onDismiss: (Int) -> Unit
) {
    val context = LocalContext.current
    // As on the audio call, an incoming call opens already CONNECTED and an outgoing one rings.
    val callState = remember { mutableStateOf(if (isIncoming) CallState.CONNECTED else CallState.RINGING) }
    // Kept as the holder, not only the delegate below, because the rejected and ended collectors
    // are given the same counter.
    val callTimer = remember { mutableIntStateOf(0) }
    var callTimerElapsed by callTimer
    var isMuted by remember { mutableStateOf(false) }
    var useFrontCamera by remember { mutableStateOf(true) }
    // Null until a remote frame has been set; while null the peer's avatar is drawn instead.
    val remoteBitmap = remember { mutableStateOf<Bitmap?>(null) }

    val socket = MockLeloRepository.localChatSocket
    // Remembered, so one engine with its thread and track belongs to the screen across
    // recompositions.
    val audioEngine = remember { RealTimeAudioEngine(context, socket, roomId) }
    // Encodes and sends this side's frames; CallScreenDisposableEffect shuts it down.
    val cameraExecutor = remember { Executors.newSingleThreadExecutor() }

    // Re-runs on each state change: RINGING starts the ring-back tone, and any other state, ENDED
    // included, stops it.
    LaunchedEffect(callState.value) {
        if (callState.value == CallState.RINGING) {
            CallRingtoneManager.startOutgoingRingingTone()
        } else {
            CallRingtoneManager.stopAll()
        }
    }

    // An outgoing call only sends the video invite here; audioEngine is also handed to the
    // accepted collector below.
    LaunchedEffect(isIncoming) {
        if (isIncoming) {
            audioEngine.start()
        } else {
            socket.initiateCall(user.id, user.displayName, "video", roomId)
        }
    }

    // Keyed on Unit, so the five collectors start once, run side by side as children of one
    // coroutine and are all cancelled when the screen leaves.
    LaunchedEffect(Unit) {
        launch { collectCallAccepted(socket, roomId, audioEngine, callState) }
        launch { collectCallRejected(socket, user, context, audioEngine, onDismiss, callState, callTimer) }
        launch { collectCallEnded(socket, roomId, audioEngine, context, onDismiss, callState, callTimer) }
        launch { collectAudioChunks(socket, audioEngine) }
        launch { collectRemoteFrames(socket, remoteBitmap) }
    }

    // Restarted on every state change; the count goes up once per second only while CONNECTED, so
    // the first increment comes one second after connecting and time in other states is not
    // counted.
    LaunchedEffect(callState.value) {
        while (callState.value == CallState.CONNECTED) {
            delay(1000)
            callTimerElapsed++
        }
    }

    // ENDED is set before endCall, so when the screen then leaves, CallScreenDisposableEffect sees
    // ENDED and does not send a second end-call. A state change within the 30 s cancels this wait.
    LaunchedEffect(callState.value) {
        if (callState.value == CallState.RINGING) {
            delay(30000)
            if (callState.value == CallState.RINGING) {
                callState.value = CallState.ENDED
                Toast.makeText(context, "No answer from ${user.displayName}", Toast.LENGTH_SHORT).show()
                socket.endCall(roomId, user.id)
                onDismiss(0)
            }
        }
    }

    // The effect's result is the teardown object itself, so its dispose runs once when the screen
    // leaves.
    DisposableEffect(Unit) {
        CallScreenDisposableEffect(audioEngine, cameraExecutor, socket, roomId, user, callState)
    }

    // The camera runs only while connected, and switching reopens it facing the other way. Being
    // declared after the effect above, it is disposed first, so no frame reaches a shut executor.
    val isConnected = callState.value == CallState.CONNECTED
    // Either key changing disposes the open camera and runs again, so going from CONNECTED to
    // ENDED releases it, and a switch while not connected opens nothing.
    DisposableEffect(isConnected, useFrontCamera) {
        val camera = if (isConnected) startCameraStream(useFrontCamera, cameraExecutor, socket, roomId) else null
        onDispose {
            camera?.apply {
                // The callback is cleared before the preview stops, so no further frame is handed
                // to the executor during release.
                setPreviewCallback(null)
                stopPreview()
                release()
            }
        }
    }

    // Example: 125 seconds gives "02" and "05", shown as 02:05; past 99 minutes the minutes just
    // grow, as in 100:00 at 6000 seconds.
    val minutes = (callTimerElapsed / 60).toString().padStart(2, '0')
    val seconds = (callTimerElapsed % 60).toString().padStart(2, '0')

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(LeloBackground)
            .testTag("video_call_screen")
    ) {
        // Read once, so the null check and the Image use the same bitmap.
        val frame = remoteBitmap.value
        if (frame != null) {
            Image(
                bitmap = frame.asImageBitmap(),
                contentDescription = "Remote video",
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("remote_video_frame")
            )
        } else {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                AbstractAvatar(
                    displayName = user.displayName,
                    seedColor = user.avatarSeed,
                    size = 140.dp
                )
            }
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            Column(
                modifier = Modifier.padding(top = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = user.displayName,
                    style = MaterialTheme.typography.headlineMedium,
                    color = Color.White,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = when (callState.value) {
                        CallState.RINGING -> "Ringing on local network..."
                        CallState.CONNECTING -> "Connecting..."
                        CallState.CONNECTED -> "$minutes:$seconds · HD Video Live"
                        CallState.ENDED -> "Call ended"
                    },
                    style = MaterialTheme.typography.titleMedium,
                    color = if (callState.value == CallState.CONNECTED) LeloSuccess else LeloSecondary
                )
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 24.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The local flag flips the icon and background; the engine's AtomicBoolean is what
                // the capture thread checks before sending each chunk.
                IconButton(
                    onClick = {
                        isMuted = !isMuted
                        audioEngine.isMuted.set(isMuted)
                    },
                    modifier = Modifier
                        .size(58.dp)
                        .clip(CircleShape)
                        .background(if (isMuted) Color.White else Color(0x33FFFFFF))
                        .testTag("video_mute_button")
                ) {
                    Icon(
                        imageVector = if (isMuted) Icons.Default.MicOff else Icons.Default.Mic,
                        contentDescription = "Toggle Mute",
                        tint = if (isMuted) Color.Black else Color.White,
                        modifier = Modifier.size(24.dp)
                    )
                }

                // Same order as the audio call: the seconds are read before ENDED stops the timer.
                IconButton(
                    onClick = {
                        val totalSec = callTimerElapsed
                        callState.value = CallState.ENDED
                        audioEngine.stop()
                        socket.endCall(roomId, user.id)
                        onDismiss(totalSec)
                    },
                    modifier = Modifier
                        .size(72.dp)
                        .clip(CircleShape)
                        .background(LeloError)
                        .testTag("video_end_call_button")
                ) {
                    endVideoCallIcon()
                }

                // Flips the camera key of the DisposableEffect above, which reopens the camera
                // facing the other way only while connected.
                IconButton(
                    onClick = { useFrontCamera = !useFrontCamera },
                    modifier = Modifier
                        .size(58.dp)
                        .clip(CircleShape)
                        .background(Color(0x33FFFFFF))
                        .testTag("switch_camera_button")
                ) {
                    switchCameraIcon()
                }
            }
        }
    }
}

/**
 * Opens the camera facing the asked way (camera 0 when none is listed as facing it) and sends each
 * NV21 preview frame to the room as a base64 JPEG, encoded on [cameraExecutor]. A frame that comes
 * while the last one is still being encoded is dropped. Returns null when no camera can be opened.
 */
private fun startCameraStream(
    useFrontCamera: Boolean,
    cameraExecutor: ExecutorService,
    socket: LocalChatSocket,
    roomId: String
): Camera? {
    val facing = if (useFrontCamera) Camera.CameraInfo.CAMERA_FACING_FRONT else Camera.CameraInfo.CAMERA_FACING_BACK
    // Example: asking for the front camera on a device with back camera 0 and front camera 1 picks
    // 1; with a single back camera nothing matches and 0 is used.
    val cameraId = (0 until Camera.getNumberOfCameras()).firstOrNull { id ->
        Camera.CameraInfo().also { Camera.getCameraInfo(id, it) }.facing == facing
    } ?: 0
    return try {
        val camera = Camera.open(cameraId)
        // Read once when opened; every frame is encoded with this width and height.
        val previewSize = camera.parameters.previewSize
        val encoding = AtomicBoolean(false)
        // Most devices deliver preview frames only with a preview target; this one is never shown.
        camera.setPreviewTexture(SurfaceTexture(0))
        // Runs for each preview frame; it only hands data to the executor, so the camera's thread
        // is not held up by encoding.
        camera.setPreviewCallback { data, _ ->
            if (data == null || !encoding.compareAndSet(false, true)) return@setPreviewCallback
            cameraExecutor.execute {
                try {
                    val jpeg = nv21ToJpeg(data, previewSize.width, previewSize.height)
                    socket.sendVideoFrame(roomId, Base64.encodeToString(jpeg, Base64.NO_WRAP))
                } finally {
                    // Cleared in finally, so a frame whose encoding or sending throws still lets
                    // the next frame through.
                    encoding.set(false)
                }
            }
        }
        camera.startPreview()
        camera
    } catch (e: RuntimeException) {
        Log.e("VideoCallScreen", "Camera $cameraId unavailable: ${e.message}")
        null
    }
}

/**
 * Encodes one NV21 frame with the platform's YUV encoder. Where that encoder is missing (a JVM test
 * host's YuvImage writes nothing), the frame is converted to ARGB here and encoded through Bitmap.
 */
private fun nv21ToJpeg(nv21: ByteArray, width: Int, height: Int): ByteArray {
    val jpeg = ByteArrayOutputStream()
    // compressToJpeg returns false when it wrote no JPEG, which sends the frame to the conversion
    // below.
    if (YuvImage(nv21, ImageFormat.NV21, width, height, null).compressToJpeg(Rect(0, 0, width, height), JPEG_QUALITY, jpeg)) {
        return jpeg.toByteArray()
    }
    // Drops anything the failed attempt may have written, so the fallback's output starts at byte
    // 0.
    jpeg.reset()
    val pixels = IntArray(width * height)
    for (y in 0 until height) {
        for (x in 0 until width) {
            val luma = nv21[y * width + x].toInt() and 0xFF
            // After the luma plane, each 2x2 block shares one V,U pair.
            val vu = width * height + (y / 2) * width + (x and 1.inv())
            // Bytes are read unsigned, then centered so chroma runs from -128 to 127.
            val v = (nv21[vu].toInt() and 0xFF) - 128
            val u = (nv21[vu + 1].toInt() and 0xFF) - 128
            // Each channel is clamped to 0..255: luma 250 with v = 40 gives 250 + 56.08 = 306,
            // stored as 255.
            val r = (luma + 1.402f * v).toInt().coerceIn(0, 255)
            val g = (luma - 0.344f * u - 0.714f * v).toInt().coerceIn(0, 255)
            val b = (luma + 1.772f * u).toInt().coerceIn(0, 255)
            // Packs opaque alpha with r, g and b into one ARGB_8888 int.
            pixels[y * width + x] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
        }
    }
    Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        .compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, jpeg)
    return jpeg.toByteArray()
}

/**
 * Quality on the 0..100 scale both JPEG paths use; lower values make smaller frames to send.
 */
private const val JPEG_QUALITY = 50
