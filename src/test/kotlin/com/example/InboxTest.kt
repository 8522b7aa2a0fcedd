/*
 * Checks the inbox and its badge against messages posted to the Backend before and after launch.
 * Fay sends Ivy two messages and Ivy sends Gus one, so only Fay's conversation has unread
 * messages; the badge must show their sum. A third message from Fay, posted while the app runs,
 * must update the preview, her unread count and the badge together.
 */
package com.example

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J12: the inbox lists conversations with last message and unread count; the bottom bar's badge sums them, live too. */
@RunWith(RobolectricTestRunner::class)
class InboxTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun post(from: String, fromName: String, to: String, toName: String, text: String) {
        // The nanoTime id keeps each posted message distinct.
        Backend.post("/api/messages", JSONObject().put("id", "m_${System.nanoTime()}").put("senderId", from)
            .put("senderName", fromName).put("receiverId", to).put("receiverName", toName).put("text", text)
            .put("type", "TEXT").put("isOneTime", false).put("allowSave", false))
    }

    /** Whether [text] shows inside the node tagged [tag]. */
    private fun has(tag: String, text: String) = rule.onAllNodes(
        (hasTestTag(tag) and hasText(text)) or (hasText(text) and hasAnyAncestor(hasTestTag(tag))), useUnmergedTree = true
    ).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun conversationsUnreadCountsAndBadge() {
        val me = Backend.register("Ivy")
        val fay = Backend.register("Fay")
        val gus = Backend.register("Gus")
        post(fay, "Fay", me, "Ivy", "Hi Ivy")
        post(fay, "Fay", me, "Ivy", "Are you around?")
        post(me, "Ivy", gus, "Gus", "See you soon")
        saveSettings(me, "Ivy")
        launchMain()
        // The badge is 2: Fay's two unread, plus nothing from Gus, whose only message Ivy sent.
        rule.waitFor { has("inbox_unread_badge", "2") }

        rule.onNodeWithTag("tab_inbox").performClick()
        // The preview is the latest of Fay's messages.
        rule.waitFor { has("conversation_$fay", "Are you around?") && has("unread_$fay", "2") }
        rule.waitFor { has("conversation_$gus", "See you soon") }
        // Gus's row shows no unread count at all, not even zero.
        check(rule.onAllNodesWithTag("unread_$gus", useUnmergedTree = true).fetchSemanticsNodes().isEmpty())

        post(fay, "Fay", me, "Ivy", "Still there?") // pushed to the running app
        // The preview, the row count and the badge all update from the single pushed message.
        rule.waitFor { has("conversation_$fay", "Still there?") && has("unread_$fay", "3") && has("inbox_unread_badge", "3") }
    }
}
