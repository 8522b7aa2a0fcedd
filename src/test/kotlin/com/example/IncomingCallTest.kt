/*
 * Drives incoming calls as Ana, with a Peer socket signed in as Bo placing them. The first call,
 * audio in "room_in", is accepted from the dialog; the peer must receive the acceptance, the call
 * screen must show a running timer, and ending it must reach the peer without leaving a call
 * summary in the callee's chat. The second call, video in "room_no", is declined; the peer gets a
 * rejection naming both users, and the dialog disappears.
 */
package com.example

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J15: the peer calls; the in-app dialog accepts (call screen opens connected, the caller is told) or declines. */
@RunWith(RobolectricTestRunner::class)
class IncomingCallTest {
    @get:Rule val rule = callComposeRule()

    @Test
    fun incomingCallAcceptedThenDeclined() {
        val me = Backend.register("Ana")
        val bo = Backend.register("Bo")
        saveSettings(me, "Ana")
        grantCallPermissions()
        val peer = Peer(bo, "Bo")
        val accepted = peer.record(peer.socket.callAccepted)
        val rejected = peer.record(peer.socket.callRejected)
        val ended = peer.record(peer.socket.callEnded)
        launchMain()
        rule.waitForText("Bo")

        // The peer, as Bo, calls Ana in room "room_in".
        peer.socket.initiateCall(me, "Ana", "audio", "room_in")
        rule.waitForText("Incoming voice call")
        rule.onNodeWithContentDescription("Accept Call").performClick()
        rule.callWait { accepted.size == 1 }
        // The acceptance carries the caller's room and Ana as callee.
        assertEquals("room_in" to me, accepted[0].roomId to accepted[0].calleeId)
        // A timer at 00:01 shows the call screen is connected and counting.
        rule.waitForText("00:01 · HD Voice Live")
        rule.onNodeWithContentDescription("End Call").performClick()
        rule.callWait { ended.toList().any { it.roomId == "room_in" } }
        // The callee's chat gets no call summary.
        rule.waitForText("Type a private message...")
        assertEquals(0, rule.callTextCount("Voice call"))

        peer.socket.initiateCall(me, "Ana", "video", "room_no")
        rule.waitForText("Incoming video call")
        rule.onNodeWithContentDescription("Decline Call").performClick()
        rule.callWait { rejected.size == 1 }
        assertEquals(bo to me, rejected[0].callerId to rejected[0].calleeId)
        assertEquals(0, rule.callTextCount("Incoming video call"))
        // Declining sends no further acceptance.
        assertTrue(accepted.size == 1)
    }
}
