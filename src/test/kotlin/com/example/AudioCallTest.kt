/*
 * Drives a full voice-call journey in the Robolectric UI: placing a call from Discover, having a
 * scripted peer accept it, checking audio flow in both directions, mute, speaker and hang-up, then
 * a declined call and an unanswered call from the chat. Shared helpers build a compose rule on a
 * StandardTestDispatcher, a polling wait that idles the UI each time, permission granting and a
 * fake microphone that stamps a counter into each captured chunk. The peer records incoming calls,
 * audio chunks and end events into lists the test polls. The steps have to run in order, because
 * later ones count on calls and history entries that earlier ones created.
 */
package com.example

import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.util.Base64
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.nio.ByteBuffer
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowToneGenerator

/**
 * The test rule's default runs effects unconfined, on whatever thread emits (here the socket's),
 * where the app's main dispatcher would run them on the main thread; this keeps them there.
 */
@OptIn(ExperimentalTestApi::class)
internal fun callComposeRule() = createEmptyComposeRule(StandardTestDispatcher())

/** With effects queued on the test dispatcher, a wait that reads no UI must let them run: this one idles on every poll. */
internal fun ComposeTestRule.callWait(condition: () -> Boolean) = waitUntil(15_000) { waitForIdle(); condition() }

/**
 * Counts every node whose text contains the given string, so repeated call-history entries can be
 * counted without requiring a unique match.
 */
internal fun ComposeTestRule.callTextCount(text: String) = onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().size

/** Grants the call permissions, as the user would have before. */
internal fun grantCallPermissions() = shadowOf(ApplicationProvider.getApplicationContext<Application>())
    .grantPermissions(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA)

/** Numbers every captured microphone chunk (first 4 bytes) so the peer can tell which ones came. */
private fun numberMicChunks(): AtomicInteger = AtomicInteger().also { reads ->
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        // Fills no real audio; it reports the full n bytes as read, so every chunk is treated as
        // complete.
        override fun readInByteArray(b: ByteArray, off: Int, n: Int, blocking: Boolean): Int {
            // Writes the running read count as a big-endian int into the chunk's first four bytes:
            // the first capture carries 1, the next 2, and so on.
            ByteBuffer.wrap(b, off, 4).putInt(reads.incrementAndGet())
            return n
        }
    })
}

/**
 * Reverses the stamp: it decodes the Base64 chunk and reads its first four bytes as a big-endian
 * int, matching ByteBuffer's default order in numberMicChunks.
 */
private fun chunkNumber(base64: String) = ByteBuffer.wrap(Base64.decode(base64, Base64.NO_WRAP)).int

/** J13: a voice call out from Discover (accepted, muted, speaker, ended) and from the chat (rejected, unanswered). */
@RunWith(RobolectricTestRunner::class)
class AudioCallTest {
    @get:Rule val rule = callComposeRule()

    private fun click(description: String) = rule.onNodeWithContentDescription(description).performClick()

    @Test
    fun voiceCallOut() {
        // All fakes (microphone source, playback listener, peer recorders) are set up before
        // launchMain, so nothing captured or sent after launch is missed.
        val me = Backend.register("Ana")
        val bo = Backend.register("Bo")
        saveSettings(me, "Ana")
        grantCallPermissions()
        val reads = numberMicChunks()
        val played = Collections.synchronizedList(mutableListOf<ByteArray>())
        ShadowAudioTrack.addAudioDataListener { _, bytes, _ -> played.add(bytes) }
        val peer = Peer(bo, "Bo")
        val calls = peer.record(peer.socket.incomingCalls)
        val chunks = peer.record(peer.socket.audioChunks)
        val ended = peer.record(peer.socket.callEnded)
        launchMain()

        rule.waitForText("Bo")
        click("Voice call")
        rule.waitForText("Ringing on local network...")
        // Ringing must be audible locally, checked through the tone generator's recorded history.
        assertTrue(ShadowToneGenerator.getPlayedTones().any { it.type() == ToneGenerator.TONE_SUP_RINGTONE })
        rule.callWait { calls.size == 1 }
        val room = calls[0].roomId
        // The first call the peer sees must come from this user and be an audio call.
        assertEquals(me to "audio", calls[0].callerId to calls[0].callType)
        peer.socket.acceptCall(me, room)
        rule.waitForText("00:02 · HD Voice Live")

        // Own audio reaches the peer; the peer's audio is played.
        rule.callWait { chunks.size >= 2 }
        // 320 bytes holding 0 to 255 and then wrapping (256 becomes 0), a recognizable pattern
        // that must come out of the speaker byte for byte.
        val pcm = ByteArray(320) { it.toByte() }
        peer.socket.sendAudioChunk(room, Base64.encodeToString(pcm, Base64.NO_WRAP))
        rule.callWait { played.toList().any { it.contentEquals(pcm) } }

        // Muted chunks are never sent: every chunk captured while muted is missing at the peer.
        click("Toggle Mute")
        // Number of the first chunk captured after mute. If 10 chunks were read when Mute was
        // clicked, mutedFrom is 11.
        val mutedFrom = reads.get() + 1
        // Waits until at least two chunks (11 and 12 in the example) have been captured while
        // muted.
        rule.callWait { reads.get() >= mutedFrom + 2 }
        click("Toggle Mute")
        // The chunk read around the unmute click may go either way, so mutedTo itself is excluded
        // below: with mutedTo 13, only 11 and 12 must be missing.
        val mutedTo = reads.get()
        // Waits for a chunk captured after unmuting to arrive, so the assertion below doesn't pass
        // just because sending had stopped.
        rule.callWait { chunks.toList().any { chunkNumber(it) > mutedTo } }
        assertTrue(chunks.toList().map(::chunkNumber).none { it in mutedFrom until mutedTo })

        val audio = ApplicationProvider.getApplicationContext<Context>().getSystemService(AudioManager::class.java)!!
        // Calls start on the speakerphone, and Toggle Speaker turns it off.
        @Suppress("DEPRECATION") assertTrue(audio.isSpeakerphoneOn)
        click("Toggle Speaker")
        @Suppress("DEPRECATION") assertFalse(audio.isSpeakerphoneOn)

        click("End Call")
        rule.callWait { ended.toList().any { it.roomId == room } }
        // The hang-up leaves a history entry whose duration starts with "0:".
        rule.waitForText("Voice call • 0:", substring = true)

        // From the chat: the peer declines.
        click("Audio call")
        rule.callWait { calls.size == 2 }
        // A decline from the peer must appear as a missed call in the chat.
        peer.socket.rejectCall(me)
        rule.waitForText("Missed voice call", substring = true)

        // Nobody answers: after 30 s (on the test clock) the call ends as missed and the peer is told.
        click("Audio call")
        rule.waitForText("Ringing on local network...")
        rule.callWait { calls.size == 3 }
        // Auto-advance is paused so the 31 s jump is applied exactly once, just past the 30 s ring
        // timeout. It is turned back on so the later waits can progress.
        rule.mainClock.autoAdvance = false
        rule.mainClock.advanceTimeBy(31_000)
        rule.mainClock.autoAdvance = true
        rule.callWait { ended.toList().any { it.roomId == calls[2].roomId } }
        // Two missed entries: the declined call and this unanswered one.
        rule.callWait { rule.callTextCount("Missed voice call") == 2 }
    }
}
