/*
 * Drives recording, sending and playing a voice note in a chat with a peer. MediaRecorder is
 * replaced by AudioWritingMediaRecorder, so a stopped recording leaves known bytes in the output
 * file. The test first leaves the microphone permission ungranted, then grants it and makes one
 * stop throw to check the recorder is released. It then records again and checks that the peer
 * receives a VOICE message whose uploaded file matches AUDIO and whose duration is shown.
 * ShadowMediaPlayer is given media info for the uploaded URL so playback can start and stop.
 */
package com.example

import android.Manifest
import android.app.Application
import android.media.MediaRecorder
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.data.models.MessageType
import java.io.File
import java.net.URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/**
 * Robolectric's recorder writes nothing; this one leaves bytes in the output file, as a microphone would.
 * [failing] makes the next stop throw, as a too-short recording does.
 */
@Implements(MediaRecorder::class)
class AudioWritingMediaRecorder : ShadowMediaRecorder() {
    /**
     * Every instance, including those the app creates, is kept so the test can inspect the most
     * recent one's state.
     */
    init { created += this }

    @Implementation override fun stop() {
        // failing resets itself, so only the next stop throws; because the throw comes before
        // super.stop, the state checked afterwards is whatever the app's own error handling
        // leaves.
        if (failing) { failing = false; throw RuntimeException("stop failed") }
        super.stop()
        // Written after super.stop to the output path the app set, so the upload sees a non-empty
        // file.
        File(outputPath).writeBytes(AUDIO)
    }

    /**
     * Both fields are static and are never reset, so they persist across tests in the same JVM.
     */
    companion object {
        var failing = false
        val created = mutableListOf<AudioWritingMediaRecorder>()
    }
}

/**
 * A fixed 400-byte pattern, compared byte for byte with the uploaded file.
 */
private val AUDIO = ByteArray(400) { (it % 7).toByte() }

/** J11: record a voice note (after the microphone prompt), upload it, show its duration, play it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AudioWritingMediaRecorder::class])
class VoiceNoteTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun recordSendAndPlay() {
        val me = Backend.register("Ana")
        val ben = Backend.register("Ben")
        val peer = Peer(ben, "Ben")
        val received = peer.record(peer.socket.incomingMessages)
        saveSettings(me, "Ana", "${Backend.url}/") // a saved address may end in a slash
        launchMain()
        rule.waitForDescription("Message")
        // Several cards can carry a Message button; matching the card tagged with the peer's id
        // clicks only that one.
        rule.onNode(hasContentDescription("Message") and hasAnyAncestor(hasTestTag("user_card_$ben"))).performClick()

        // No microphone permission: the education dialog, then the system prompt (refused here), then a hint.
        rule.onNodeWithContentDescription("Record voice note").performClick()
        rule.waitForText("Microphone Access")
        rule.onNodeWithText("Continue").performClick()
        // The permission has not been granted, so the request fails and the app shows this toast,
        // which is polled for.
        rule.waitFor { ShadowToast.getTextOfLatestToast() == "Microphone permission is needed for voice notes" }
        // Granted now so the next tap starts recording directly.
        Shadows.shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)

        // A recorder whose stop throws is still released.
        rule.onNodeWithContentDescription("Record voice note").performClick()
        rule.waitForText("Recording…", substring = true)
        AudioWritingMediaRecorder.failing = true
        rule.onNodeWithText("Stop").performClick()
        // The last recorder created is the one from this attempt, and it must be released even
        // though its stop threw.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, AudioWritingMediaRecorder.created.last().state)
        // Discarding clears the failed attempt before the next recording.
        rule.onNodeWithContentDescription("Discard voice note").performClick()

        rule.onNodeWithContentDescription("Record voice note").performClick()
        rule.waitForText("Recording…", substring = true)
        rule.onNodeWithText("Stop").performClick()
        rule.waitForText("Voice note ", substring = true)
        rule.onNodeWithContentDescription("Send voice note").performClick()

        rule.waitFor { received.any { it.messageType == MessageType.VOICE } }
        val voice = received.first { it.messageType == MessageType.VOICE }
        // Downloads the file the message points to and requires exactly the bytes the recorder
        // wrote, so the upload reached the server unchanged.
        assertArrayEquals(AUDIO, URL(voice.mediaUrl).readBytes())
        val seconds = voice.voiceDuration!!
        // Formats the duration as m:ss, e.g. 75 seconds becomes "1:15" and 5 becomes "0:05".
        rule.waitForText("${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}")

        // Registers a 60000 ms duration with no preparation delay for that URL, so the shadow
        // player can prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.mediaUrl), ShadowMediaPlayer.MediaInfo(60_000, 0))
        rule.onNodeWithContentDescription("Play voice note").performClick()
        rule.waitForDescription("Stop voice note")
        rule.onNodeWithContentDescription("Stop voice note").performClick()
        // Stopping must switch the control back to its play state.
        rule.waitForDescription("Play voice note")
    }
}
