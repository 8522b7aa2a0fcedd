/*
 * Exercises MockLeloRepository's message rules against a live Backend: delivery and read statuses,
 * unread counts, dropping of repeats and self-echoes, and one-time photo expiry. Each test
 * registers fresh users, then points the repository's preferences at the backend as Ana. Messages
 * from Ben are stored on the server first and then fed to the repository as if they came over the
 * socket, so server-side checks can find them by id. Server writes made by the repository happen
 * in the background, so those checks poll.
 */
package com.example

import com.example.data.models.Message
import com.example.data.models.MessageDeliveryStatus.DELIVERED
import com.example.data.models.MessageDeliveryStatus.READ
import com.example.data.models.MessageDeliveryStatus.SENT
import com.example.data.models.MessageType
import com.example.data.models.OneTimeMediaState
import com.example.data.repository.MockLeloRepository as Repo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules under J9/J10: delivery and read status, unread counts, echo and duplicate filtering, one-time expiry. */
@RunWith(RobolectricTestRunner::class)
class ChatRulesTest {
    private lateinit var me: String
    private lateinit var ben: String

    @Before
    fun session() {
        // Fresh registrations give every test new ids, so messages left by earlier tests never
        // match.
        me = Backend.register("Ana")
        ben = Backend.register("Ben")
        // Writing the preferences flow directly sets the server and the current user without going
        // through login.
        Repo._preferences.value = Repo.preferences.value.copy(currentServerUrl = Backend.url, currentUserId = me, displayName = "Ana")
    }

    /**
     * Polls every 50 ms for up to 15 s and fails with "condition not met" once the deadline
     * passes.
     */
    private fun eventually(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) { check(System.currentTimeMillis() < end) { "condition not met" }; Thread.sleep(50) }
    }

    /** A message from Ben, stored on the stand-in and handed to the repository as the socket would. */
    private fun fromBen(id: String, type: MessageType = MessageType.TEXT): Message {
        // The server copy must exist before the repository sees the message, so that later status
        // updates have a record to change.
        Backend.post("/api/messages", JSONObject().put("id", id).put("senderId", ben).put("receiverId", me)
            .put("text", id).put("isOneTime", type == MessageType.ONE_TIME_PHOTO))
        val msg = Message(id, ben, id, "Just now", false, type, deliveryStatus = DELIVERED,
            oneTimeState = if (type == MessageType.ONE_TIME_PHOTO) OneTimeMediaState.UNOPENED else null)
        Repo.handleIncomingRealMessage(msg)
        return msg
    }

    /**
     * Keyed by text because sent messages get their ids from the repository; every message here
     * has distinct text, which keeps the keys unique.
     */
    private fun chat() = Repo.messagesMap.value[ben].orEmpty().associateBy { it.text }
    private fun conv() = Repo.conversations.value.single { it.participant.id == ben }
    /**
     * Reads the pair's history from the server and picks the one record with this id; single()
     * fails if the id is missing or repeated.
     */
    private fun serverStatus(id: String) = Backend.get("${Backend.url}/api/messages?user1=$me&user2=$ben")
        .getJSONArray("messages").let { a -> (0 until a.length()).map { a.getJSONObject(it) }.single { it.getString("id") == id } }

    @Test
    fun statusesUnreadAndEchoes() {
        val hey = fromBen("hey")
        assertEquals(1, conv().unreadCount)
        Repo.handleIncomingRealMessage(hey) // the same message again
        Repo.handleIncomingRealMessage(hey.copy(id = "echo", senderId = me)) // our own echo
        // Only one entry remains: both the repeat and the echo from our own id were dropped.
        assertEquals(listOf("hey"), chat().keys.toList())

        Repo.sendMessage(ben, "one")
        Repo.sendMessage(ben, "two")
        // Sending stops at SENT; only updateMessageStatus moves a message on, and only the one
        // whose id it names.
        assertEquals(SENT, chat().getValue("one").deliveryStatus)
        Repo.updateMessageStatus(chat().getValue("one").id, DELIVERED)
        assertEquals(listOf(DELIVERED, SENT), listOf(chat().getValue("one").deliveryStatus, chat().getValue("two").deliveryStatus))

        Repo.handleMessagesReadEvent("") // no reader: nothing changes
        Repo.handleMessagesReadEvent("someone-else")
        // Neither call changed the preview, whose last message is "two", still SENT.
        assertEquals(SENT, conv().lastMessage.deliveryStatus)
        Repo.handleMessagesReadEvent(ben) // Ben read our messages; his own stay as they were
        // "hey" keeps DELIVERED because a read event from Ben applies only to messages we sent.
        assertEquals(listOf(READ, READ, DELIVERED), listOf("one", "two", "hey").map { chat().getValue(it).deliveryStatus })
        assertEquals(READ, conv().lastMessage.deliveryStatus)

        Repo.markConversationAsRead(ben) // we read Ben's: locally, and on the stand-in
        assertEquals(READ, chat().getValue("hey").deliveryStatus)
        assertEquals(0, conv().unreadCount)
        eventually { serverStatus("hey").getString("status") == "READ" }
    }

    @Test
    fun oneTimePhotoExpiresOnce() {
        fromBen("plain")
        val photo = fromBen("once", MessageType.ONE_TIME_PHOTO)
        // An unknown id is ignored, leaving the photo UNOPENED.
        Repo.markMessageAsExpiredLocally("unknown-id")
        assertEquals(OneTimeMediaState.UNOPENED, chat().getValue("once").oneTimeState)

        Repo.openOneTimePhoto(ben, photo.id)
        assertEquals(OneTimeMediaState.OPENED_EXPIRED, chat().getValue("once").oneTimeState)
        // The conversation preview shows the same expired state because the photo is its last
        // message.
        assertEquals(OneTimeMediaState.OPENED_EXPIRED, conv().lastMessage.oneTimeState)
        assertEquals(null, chat().getValue("plain").oneTimeState)
        eventually { serverStatus("once").optString("oneTimeState") == "OPENED_EXPIRED" }
    }
}
