/*
 * Checks, under Robolectric, that RealTimeAudioEngine changes the audio route and plays incoming
 * chunks only between start and stop, and that the call collectors react only to signals for their
 * own room or callee. Both tests share the application context and the system AudioManager, whose
 * mode and speakerphone flag are read after each engine call to see the route the engine left
 * behind. Played bytes are captured through ShadowAudioTrack's data listener. Order matters: a
 * chunk is heard only after start, and stop must put the mode back to normal.
 */
package com.example

import android.content.Context
import android.media.AudioManager
import android.util.Base64
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.example.data.models.ActivityStatus
import com.example.data.models.User
import com.example.data.socket.CallAcceptedEvent
import com.example.data.socket.CallEndedEvent
import com.example.data.socket.CallRejectedEvent
import com.example.data.socket.LocalChatSocket
import com.example.feature.calls.CallAcceptedCollector
import com.example.feature.calls.CallEndedCollector
import com.example.feature.calls.CallRejectedCollector
import com.example.feature.calls.CallState
import com.example.feature.calls.RealTimeAudioEngine
import java.util.Collections
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack

/** Rules the call screens rest on: the engine's audio routing, and call signals matched to their room or user. */
@RunWith(RobolectricTestRunner::class)
class CallRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val audio = context.getSystemService(AudioManager::class.java)!!
    /**
     * Every engine joins "room_1" on a fresh, unconnected LocalChatSocket, so the collectors below
     * treat "room_1" as their room and "room_2" as someone else's.
     */
    private fun engine() = RealTimeAudioEngine(context, LocalChatSocket(), "room_1")
    /**
     * Chunks arrive Base64-encoded, as the socket delivers them; NO_WRAP keeps the string on one
     * line, so bytes 3, 4 round-trip to exactly [3, 4].
     */
    private fun chunk(vararg bytes: Byte) = Base64.encodeToString(bytes, Base64.NO_WRAP)

    @Suppress("DEPRECATION")
    @Test
    fun engineTouchesTheAudioRouteAndPlaysOnlyWhileRunning() {
        val played = Collections.synchronizedList(mutableListOf<ByteArray>())
        // The listener may fire on the audio track's own thread, hence the synchronized list.
        ShadowAudioTrack.addAudioDataListener { _, bytes, _ -> played.add(bytes) }
        val engine = engine()
        // Speakerphone is requested before start; the next assertions show the request is held,
        // not applied, until the engine starts.
        engine.setSpeakerphone(true)
        engine.onAudioChunkReceived(chunk(1, 2))
        assertFalse(audio.isSpeakerphoneOn)
        assertTrue(played.isEmpty())

        engine.start()
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        assertTrue(audio.isSpeakerphoneOn)
        engine.onAudioChunkReceived(chunk(3, 4))
        // single() also proves that the earlier chunk (1, 2) was dropped rather than queued and
        // played late.
        assertArrayEquals(byteArrayOf(3, 4), played.single())

        engine.stop()
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        assertFalse(audio.isSpeakerphoneOn)
        // After stop, a chunk adds nothing, so the count stays at the one chunk played while
        // running.
        engine.onAudioChunkReceived(chunk(5))
        assertEquals(1, played.size)
    }

    @Test
    fun signalsForOtherRoomsOrUsersAreIgnored() = runTest {
        val engine = engine()
        // The collectors write straight into Compose state holders, so their effect can be read
        // without any composition.
        val state = mutableStateOf(CallState.RINGING)
        val seconds = mutableIntStateOf(7)
        val ends = mutableListOf<Int>()
        // Bo is the callee here; the rejection below names "u_other" as callee, so it must neither
        // end the call nor add to ends.
        val bo = User("u_bo", "Bo", 25, 1.0, null, emptyList(), ActivityStatus.OnlineNow, 1, 0)

        CallAcceptedCollector("room_1", engine, state).run {
            emit(CallAcceptedEvent("u_me", "u_bo", "room_2"))
            assertEquals(CallState.RINGING, state.value)
            emit(CallAcceptedEvent("u_me", "u_bo", "room_1"))
            assertEquals(CallState.CONNECTED, state.value)
            assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        }
        CallRejectedCollector(bo, context, engine, { ends += it }, state, seconds)
            .emit(CallRejectedEvent("u_me", "u_other", "declined"))
        CallEndedCollector("room_1", engine, context, { ends += it }, state, seconds).run {
            emit(CallEndedEvent("room_2"))
            assertEquals(CallState.CONNECTED, state.value)
            emit(CallEndedEvent("room_1"))
        }
        assertEquals(CallState.ENDED, state.value)
        // Only the room_1 end reports, passing the seven seconds held in seconds; the rejection
        // and the room_2 end add nothing.
        assertEquals(listOf(7), ends)
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    }
}
