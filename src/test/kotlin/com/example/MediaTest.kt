/*
 * Checks photo and video sends from a chat and both directions of one-time photos. A second user,
 * Ben, has a Peer whose socket records what Ana's app sends. pick fakes the system picker: it
 * writes bytes to a cache file, taps through the attach dialog, then uses Robolectric's shadow
 * activity to find the ACTION_GET_CONTENT request and answer it with the file's Uri. isSecure
 * reads the window flags to tell whether screenshots are blocked. The test runs as one sequence:
 * Ben's one-time photo is posted and the recorders are attached before the app is launched.
 */
package com.example

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.view.WindowManager
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.models.MessageType
import java.io.File
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows

/** J10: photo and video upload through the system picker; one-time photos block screenshots and expire on both sides. */
@RunWith(RobolectricTestRunner::class)
class MediaTest {
    @get:Rule val rule = createEmptyComposeRule()

    /** Opens the attach dialog, taps [button] and answers the system picker with [bytes]. */
    private fun pick(scenario: ActivityScenario<MainActivity>, button: String, bytes: ByteArray, oneTime: Boolean = false) {
        // nanoTime gives each pick its own file name in the cache directory.
        val file = File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, "pick_${System.nanoTime()}")
        file.writeBytes(bytes)
        rule.onNodeWithContentDescription("Attach media").performClick()
        // The one-time switch is taken to be the first toggleable node once the attach dialog is
        // open.
        if (oneTime) rule.onAllNodes(isToggleable())[0].performClick()
        // The match is limited to nodes under a dialog, so other nodes with the same text are not
        // hit.
        rule.onNode(hasText(button) and hasAnyAncestor(isDialog())).performClick()
        // Lets the click launch the picker before the started activities are inspected.
        rule.waitForIdle()
        scenario.onActivity { activity ->
            val shadow = Shadows.shadowOf(activity)
            var started = shadow.nextStartedActivityForResult
            // Skips any other queued activity-for-result starts until the content picker request
            // is reached.
            while (started.intent.action != Intent.ACTION_GET_CONTENT) started = shadow.nextStartedActivityForResult
            // Answers that request with RESULT_OK and the file's Uri, as a picker would.
            shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    private fun isSecure(scenario: ActivityScenario<MainActivity>): Boolean {
        var flags = 0
        scenario.onActivity { flags = it.window.attributes.flags }
        // Named infix calls bind tighter than !=, so this reads (flags and FLAG_SECURE) != 0. For
        // example, flags containing FLAG_SECURE give true.
        return flags and WindowManager.LayoutParams.FLAG_SECURE != 0
    }

    @Test
    fun mediaAndOneTimePhoto() {
        val me = Backend.register("Ana")
        val ben = Backend.register("Ben")
        // Uploads 64 bytes, 0 to 63, to get a media URL for Ben's message before the app starts.
        val photoUrl = Backend.post("/api/upload", JSONObject().put("filename", "p.jpg").put("mimeType", "image/jpeg")
            .put("data", Base64.encodeToString(ByteArray(64) { it.toByte() }, Base64.NO_WRAP))).getString("url")
        // The id is ot_ followed by Ben's id, so the expiry event and the stored message can later
        // be matched to it.
        Backend.post("/api/messages", JSONObject().put("id", "ot_$ben").put("senderId", ben).put("receiverId", me)
            .put("text", "Secret").put("type", "ONE_TIME_PHOTO").put("isOneTime", true).put("mediaUrl", photoUrl))
        val peer = Peer(ben, "Ben")
        // Both recorders are attached before launch, so every send and expiry from Ana's app is
        // captured.
        val received = peer.record(peer.socket.incomingMessages)
        val expired = peer.record(peer.socket.oneTimeExpiredEvents)
        saveSettings(me, "Ana", "${Backend.url}/") // a saved address may end in a slash
        val scenario = launchMain()

        rule.waitForText("Inbox")
        rule.onNodeWithText("Inbox").performClick()
        // The conversation row's tag includes Ben's id.
        rule.waitFor { rule.onAllNodesWithTag("conversation_$ben").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("conversation_$ben").performClick()

        pick(scenario, "Photo", ByteArray(300) { 7 })
        // Ben's socket receiving a PHOTO message shows the upload and the send both happened. Its
        // mediaUrl is then expected as text in the chat.
        rule.waitFor { received.any { it.messageType == MessageType.PHOTO } }
        val photo = received.first { it.messageType == MessageType.PHOTO }
        rule.waitForText(photo.mediaUrl!!)
        // Fetching the URL shows the uploaded file is served.
        assert(URL(photo.mediaUrl).readBytes().isNotEmpty())

        val video = ByteArray(500) { (it % 13).toByte() }
        pick(scenario, "Video", video)
        rule.waitFor { received.any { it.messageType == MessageType.VIDEO } }
        val sentVideo = received.first { it.messageType == MessageType.VIDEO }
        rule.waitForText(sentVideo.mediaUrl!!)
        // The video bytes must round-trip exactly. They are 500 bytes of index mod 13, so 0 to 12
        // repeating.
        assertArrayEquals(video, URL(sentVideo.mediaUrl).readBytes())

        // Ben's one-time photo opens once, then shows expired here and is reported to Ben and the stand-in.
        rule.waitForText("Tap to view one-time photo")
        rule.onNodeWithText("Tap to view one-time photo").performScrollTo().performClick()
        rule.waitFor { rule.onAllNodesWithTag("one_time_media_viewer").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(isSecure(scenario)) // no screenshots while it is shown
        rule.onNodeWithContentDescription("Close and expire").performClick()
        rule.waitForText("One-time photo expired")
        // Closing the viewer must clear FLAG_SECURE again.
        assertFalse(isSecure(scenario))
        // No open prompt may remain for the expired photo.
        assertEquals(0, rule.onAllNodesWithText("Tap to view one-time photo").fetchSemanticsNodes().size)
        // Ben's socket must report the expiry under the id posted above.
        rule.waitFor { expired.contains("ot_$ben") }
        rule.waitFor {
            // Backend's history for the pair must also hold OPENED_EXPIRED, which shows the expiry
            // reached the server.
            val list = Backend.get("${Backend.url}/api/messages?user1=$me&user2=$ben").getJSONArray("messages")
            (0 until list.length()).map { list.getJSONObject(it) }.any { it.optString("oneTimeState") == "OPENED_EXPIRED" }
        }

        // Ana's own one-time photo: sent as one-time, and expired here when Ben opens it.
        pick(scenario, "Photo", ByteArray(200) { 3 }, oneTime = true)
        // With oneTime set, pick taps the dialog's switch, so this send must be labelled as
        // one-time.
        rule.waitForText("One-time photo sent")
        rule.waitFor { received.any { it.messageType == MessageType.ONE_TIME_PHOTO } }
        // Ben's socket emits the expiry for the id Ana's app sent, as if Ben had opened the photo.
        peer.socket.emitOneTimeExpired(received.first { it.messageType == MessageType.ONE_TIME_PHOTO }.id)
        // The sent label must go away and the expired label must take its place.
        rule.waitFor { rule.onAllNodesWithText("One-time photo sent").fetchSemanticsNodes().isEmpty() }
        rule.waitForText("One-time photo expired")
    }
}
