/*
 * Drives the Me → "Local live chat" screen as Phone A against the Backend, while a second
 * LocalChatSocket plays Phone B in "test-room-1". It checks the prefilled URL and the per-phone
 * user ids, runs a health check, then connects both sides and exchanges a join notice, messages
 * and typing in both directions. Finally it disconnects, clears the log, and confirms that the
 * health result survives the clear. Phone B's collectors run on IO threads and append to a
 * synchronized list that the waits poll.
 */
package com.example

import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.example.data.socket.LocalChatSocket
import com.example.data.socket.SocketConnectionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J19: Me -> local live chat as Phone A against the stand-in, with a Phone B socket in the same room. */
@RunWith(RobolectricTestRunner::class)
class LocalLiveChatTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun phoneAChatsWithPhoneB() {
        saveSettings(Backend.register("Ana"), "Ana")
        launchMain()
        rule.waitForText("Me")
        rule.onNodeWithText("Me").performClick()
        rule.onNodeWithText("Local live chat").performScrollTo().performClick()
        rule.waitForText("Phone A")
        fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))
        field("Server URL").assertTextContains(Backend.url) // from the saved server setting
        rule.onNode(hasText("Phone B") and !hasSetTextAction()).performClick()
        // Choosing Phone B fills "user-b"; choosing Phone A again restores "user-a" and the shared
        // room id.
        field("User ID").assertTextContains("user-b")
        rule.onNode(hasText("Phone A") and !hasSetTextAction()).performClick()
        field("User ID").assertTextContains("user-a")
        field("Room ID").assertTextContains("test-room-1")

        rule.onNodeWithText("Check health").performScrollTo().performClick()
        // The health check must report the server as reachable before anything connects.
        rule.waitFor { rule.onAllNodesWithText("Reachable: 200 OK", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Phone B joins too; whichever joins second is announced to the other.
        val phoneB = LocalChatSocket(CoroutineScope(Dispatchers.IO + SupervisorJob()))
        val seenByB = java.util.Collections.synchronizedList(mutableListOf<String>())
        // Collectors start before connect, so early events are not missed.
        CoroutineScope(Dispatchers.IO).launch { phoneB.incomingMessages.collect { seenByB.add(it.text) } }
        CoroutineScope(Dispatchers.IO).launch { phoneB.roomEvents.collect { seenByB.add("joined " + it.displayName) } }
        phoneB.connect(Backend.url, "user-b", "Phone B", "test-room-1")
        rule.waitFor { phoneB.connectionState.value is SocketConnectionState.Connected }
        rule.onNodeWithText("Connect").performScrollTo().performClick()
        rule.waitForText("Connected (", substring = true)
        // Either side may be the one told about the join, so either notice satisfies the wait.
        rule.waitFor {
            seenByB.contains("joined Phone A") ||
                rule.onAllNodesWithText("Phone B joined the test room").fetchSemanticsNodes().isNotEmpty()
        }

        rule.onNode(hasSetTextAction() and hasText("Message")).performTextInput("Hello B")
        rule.onNodeWithText("Send").performClick()
        rule.waitFor { seenByB.contains("Hello B") }
        phoneB.sendMessage("Hello A")
        rule.waitForText("Hello A")
        // Phone B's typing call takes only the flag, since the room identifies the peer.
        phoneB.sendTyping(true)
        rule.waitForText("typing…")
        phoneB.sendTyping(false)
        rule.waitFor { rule.onAllNodesWithText("typing…").fetchSemanticsNodes().isEmpty() }

        rule.onNodeWithText("Disconnect").performScrollTo().performClick()
        rule.waitForText("Disconnected")
        rule.onNodeWithText("Clear").performClick()
        // Clear empties the message log.
        rule.waitFor { rule.onAllNodesWithText("Hello A").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithTag("health_result").assertTextContains("Reachable", substring = true)
        // Phone B's socket is disconnected last, after the screen has disconnected.
        phoneB.disconnect()
    }
}
