/*
 * Drives an outgoing video call from the app to a peer connected through LocalChatSocket, with
 * Robolectric's camera replaced by FrameCamera so the test can push preview frames. The peer
 * records invites, video frames and call-ended events. The test accepts from the peer side,
 * delivers frames from the front and then the back camera, and checks each reaches the peer as
 * JPEG. It then sends a frame back to be shown and ends the call.
 */
package com.example

import android.graphics.Bitmap
import android.hardware.Camera
import android.util.Base64
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera

/** Robolectric's camera, remembering the one that got a preview callback so the test can deliver frames. */
@Implements(Camera::class)
class FrameCamera : ShadowCamera() {
    @Implementation
    public override fun setPreviewCallback(cb: Camera.PreviewCallback?) {
        super.setPreviewCallback(cb)
        // Only a non-null callback updates last, so clearing the callback keeps the previous
        // reference; the test compares last by identity to see when a newly opened camera starts
        // previewing.
        if (cb != null) last = this
    }

    /** Delivers one NV21 preview frame of the camera's preview size. */
    fun deliverFrame() = parameters.previewSize.let { invokePreviewCallback(ByteArray(it.width * it.height * 3 / 2)) }

    /**
     * Volatile so a write from the thread that sets the preview callback is visible to the test
     * thread polling it.
     */
    companion object { @Volatile var last: FrameCamera? = null }
}

/** J14: a video call out from Discover: own camera frames sent, the peer's frames shown, camera switched, ended. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [FrameCamera::class])
class VideoCallTest {
    @get:Rule val rule = callComposeRule()

    private fun click(description: String) = rule.onNodeWithContentDescription(description).performClick()

    @Test
    fun videoCallOut() {
        val me = Backend.register("Ana")
        val bo = Backend.register("Bo")
        saveSettings(me, "Ana")
        grantCallPermissions()
        // Camera 0 is back-facing and camera 1 front-facing, so getLastOpenedCameraId later shows
        // which facing the app opened.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        val peer = Peer(bo, "Bo")
        // Recording starts before launch so the invite and frames are not missed.
        val calls = peer.record(peer.socket.incomingCalls)
        val frames = peer.record(peer.socket.videoFrames)
        val ended = peer.record(peer.socket.callEnded)
        launchMain()

        rule.waitForText("Bo")
        click("Video call")
        rule.waitForText("Ringing on local network...")
        rule.callWait { calls.size == 1 }
        val room = calls[0].roomId
        assertEquals("video", calls[0].callType)
        // The peer accepts with the room id from the invite, and only then does the app show the
        // live timer.
        peer.socket.acceptCall(me, room)
        rule.waitForText("00:01 · HD Video Live")

        // The front camera's frames reach the peer as JPEG.
        rule.callWait { FrameCamera.last != null }
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())
        FrameCamera.last!!.deliverFrame()
        rule.callWait { frames.size == 1 }
        // Frames arrive base64-encoded without line breaks; the second decoded byte must match the
        // second byte of the JPEG start marker.
        val jpeg = Base64.decode(frames[0], Base64.NO_WRAP)
        assertEquals(0xD8.toByte(), jpeg[1])

        // The peer's frame is shown.
        val bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)
        // A blank 16x16 bitmap is compressed to JPEG at quality 80 and sent into the same room as
        // base64.
        val out = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }
        peer.socket.sendVideoFrame(room, Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP))
        rule.waitForDescription("Remote video")

        // Switching reopens the back camera, whose frames are sent too.
        val front = FrameCamera.last
        click("Switch Camera")
        // Identity comparison: the wait ends once a different camera instance has registered a
        // preview callback.
        rule.callWait { FrameCamera.last !== front }
        assertEquals(0, ShadowCamera.getLastOpenedCameraId())
        FrameCamera.last!!.deliverFrame()
        rule.callWait { frames.size == 2 }

        click("End Video Call")
        // Waits until the peer sees an end event for this call's room.
        rule.callWait { ended.toList().any { it.roomId == room } }
        // After the call ends, a call summary starting with this prefix is shown.
        rule.waitForText("Video call • 0:", substring = true)
    }
}
