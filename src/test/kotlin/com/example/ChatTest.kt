/*
 * Drives the full chat flow as Ana in the running app, against a Backend and a Peer socket signed
 * in as Ben. The peer's flows are recorded before launch, so every event the app sends can be
 * asserted later by polling those lists. The test goes from opening the chat, which marks it read,
 * through typing indicators both ways, sending with receipts advancing Sent → Delivered → Read,
 * and a quoted reply checked on the server, to a live incoming message that the app acknowledges.
 * It ends by blocking Ben, which closes the chat and removes his card.
 */
package com.example

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.example.data.repository.MockLeloRepository
import com.example.data.socket.SocketConnectionState
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J9: chat from Discover with a live peer: history, typing, send, reply, receipts, real-time receive, block. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Assumes exactly one node on screen accepts text input; onNode fails if there are none or
     * several.
     */
    private fun send(text: String) {
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithContentDescription("Send").performClick()
    }

    @Test
    fun chatWithPeer() {
        val me = Backend.register("Ana")
        val ben = Backend.register("Ben")
        // Posts as Ben straight to the server; it is used both for history before launch and for a
        // live message while the app runs.
        fun fromBen(id: String, text: String) = Backend.post("/api/messages", JSONObject().put("id", id)
            .put("senderId", ben).put("senderName", "Ben").put("receiverId", me).put("text", text))
        fromBen("hist_$ben", "Hello from history")
        val peer = Peer(ben, "Ben")
        // Each record call collects one socket flow into a list that the waits below poll.
        val received = peer.record(peer.socket.incomingMessages)
        val reads = peer.record(peer.socket.messagesReadEvents)
        val statuses = peer.record(peer.socket.messageStatusUpdates)
        val typing = peer.record(peer.socket.typingEvents)
        // Settings are saved before launch so that the app starts signed in as Ana.
        saveSettings(me, "Ana")
        launchMain()

        rule.waitForDescription("Message")
        // The app's own socket must be connected before Ben sends typing events and receipts, or
        // they would go unheard.
        rule.waitFor { MockLeloRepository.localChatSocket.connectionState.value is SocketConnectionState.Connected }
        // Several cards carry a "Message" button, so the match is narrowed to the one inside Ben's
        // card.
        rule.onNode(hasContentDescription("Message") and hasAnyAncestor(hasTestTag("user_card_$ben"))).performClick()
        rule.waitForText("Hello from history")
        rule.waitFor { reads.any { it.readerId == me } } // opening the chat marks it read

        peer.socket.sendTyping(me, true)
        rule.waitForText("typing…")
        peer.socket.sendTyping(me, false)
        rule.waitFor { rule.onAllNodesWithText("typing…").fetchSemanticsNodes().isEmpty() }

        send("Hi Ben")
        rule.waitForText("Hi Ben")
        rule.waitFor { typing.size >= 2 } // typing true when the field filled, false once sent
        // The first two typing events must be exactly true then false, both from Ana.
        assertEquals(listOf(me to true, me to false), typing.take(2).map { it.senderId to it.isTyping })
        rule.waitFor { received.any { it.text == "Hi Ben" } }
        // The app's id for the sent message is what the delivery receipt must name.
        val sent = received.first { it.text == "Hi Ben" }
        rule.waitForText("Sent")
        peer.socket.sendDeliveryReceipt(sent.id, me)
        rule.waitForText("Delivered")
        peer.socket.sendReadReceipt(me)
        rule.waitForText("Read")

        // A long press on the history message starts a reply to it.
        rule.onNodeWithText("Hello from history").performScrollTo().performTouchInput { longClick() }
        rule.waitForText("Replying to Ben")
        send("Sure")
        rule.waitFor { received.any { it.text == "Sure" } }
        // A single node holding both texts is the reply bubble that quotes the original.
        rule.waitFor { rule.onAllNodes(hasText("Sure") and hasText("Hello from history")).fetchSemanticsNodes().isNotEmpty() }
        val stored = Backend.get("${Backend.url}/api/messages?user1=$me&user2=$ben").getJSONArray("messages")
        val reply = (0 until stored.length()).map { stored.getJSONObject(it) }.first { it.getString("text") == "Sure" }
        // The server stored the quoted text together with the reply.
        assertEquals("Hello from history", reply.getString("replyToText"))

        fromBen("live_$ben", "Live ping")
        rule.waitForText("Live ping")
        rule.waitFor { statuses.any { it.messageId == "live_$ben" } } // the app acknowledged it

        rule.onNodeWithContentDescription("More").performClick()
        rule.onNodeWithText("Block User").performClick()
        rule.waitFor { rule.onAllNodesWithTag("chat_screen").fetchSemanticsNodes().isEmpty() }
        rule.waitForText("User blocked")
        // No card tagged for Ben remains after blocking.
        assertEquals(0, rule.onAllNodesWithTag("user_card_$ben").fetchSemanticsNodes().size)
    }
}
