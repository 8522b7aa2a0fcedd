/*
 * Follows message and call notifications from LeloBackgroundService into MainActivity. The saved
 * session is launched with Robolectric.buildActivity, so later notification taps can be delivered
 * with newIntent to that same activity. Robolectric only records a service start, so once the
 * start is seen, the service is created by hand. Noor is a Peer whose socket places calls and
 * records rejects and accepts. The steps depend on order: cancelAll runs before the foreground
 * check, and each call notification is found by having two actions.
 */
package com.example

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.example.data.repository.MockLeloRepository
import com.example.data.service.LeloBackgroundService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J16 (and J1's saved session): the background service's notifications and where they lead. */
@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * These are getters, so each read goes through the current application and its shadow.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val manager get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val notifications get() = shadowOf(manager)

    /**
     * nanoTime gives each message its own id, so repeated sends are distinct messages.
     */
    private fun sendFrom(peer: Peer, to: String, text: String) {
        Backend.post("/api/messages", JSONObject().put("id", "msg_${System.nanoTime()}").put("senderId", peer.userId)
            .put("senderName", peer.name).put("receiverId", to).put("receiverName", "Mira").put("text", text)
            .put("type", "TEXT").put("isOneTime", false).put("allowSave", false))
    }

    @Test
    fun messageAndCallNotificationsOpenTheirScreens() {
        // RECORD_AUDIO is granted before the activity starts, ahead of the audio calls later in
        // the test.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        val me = Backend.register("Mira")
        val peer = Peer(Backend.register("Noor"), "Noor")
        saveSettings(me, "Mira")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()

        // A saved session opens the main tabs with the backend's users, and starts the service.
        rule.waitForText("Noor")
        // Only the start request is checked here; nextStartedService takes it off Robolectric's
        // queue.
        assertEquals(LeloBackgroundService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        // Created by hand because the recorded start does not run it; from here it can receive
        // socket events and post notifications.
        Robolectric.buildService(LeloBackgroundService::class.java).create()
        val rejected = peer.record(peer.socket.callRejected)
        val accepted = peer.record(peer.socket.callAccepted)

        // A message while no chat is open: notified, and its tap intent opens the chat.
        sendFrom(peer, me, "Hello from Noor")
        rule.waitFor { notifications.allNotifications.any { shadowOf(it).contentTitle == "Noor" } }
        val tap = notifications.allNotifications.first { shadowOf(it).contentTitle == "Noor" }.contentIntent
        // savedIntent is the Intent inside the PendingIntent. newIntent delivers it to the running
        // activity, as a real tap would.
        activity.newIntent(shadowOf(tap).savedIntent)
        rule.waitForText("Hello from Noor")
        assertEquals(peer.userId, LeloBackgroundService.currentActiveChatUserId)
        rule.waitFor { notifications.allNotifications.none { shadowOf(it).contentTitle == "Noor" } } // opening it cleared it

        // While that chat is open in the foreground no notification is posted.
        manager.cancelAll()
        sendFrom(peer, me, "Still here")
        rule.waitForText("Still here")
        // The text was awaited first, so the message has arrived before the absence of a
        // notification is asserted.
        assertTrue(notifications.allNotifications.isEmpty())

        // A call is notified; Decline rejects it on the socket.
        peer.socket.initiateCall(me, "Mira", "audio", "room_decline")
        rule.waitFor { notifications.allNotifications.any { shadowOf(it).contentText == "Incoming Voice Call..." } }
        // The call notification is found by having exactly two actions. Index 1 is used as Decline
        // here and index 0 as Accept below.
        val declined = notifications.allNotifications.first { it.actions?.size == 2 }
        activity.newIntent(shadowOf(declined.actions[1].actionIntent).savedIntent)
        rule.waitFor { rejected.isNotEmpty() }

        // Accept opens the call screen for the incoming call and tells the caller.
        peer.socket.initiateCall(me, "Mira", "audio", "room_accept")
        rule.waitFor { notifications.allNotifications.any { it.actions?.size == 2 } }
        val call = notifications.allNotifications.first { it.actions?.size == 2 }
        activity.newIntent(shadowOf(call.actions[0].actionIntent).savedIntent)
        // The accept must reach the caller for this room, not for the declined one.
        rule.waitFor { accepted.any { it.roomId == "room_accept" } }
        assertTrue(MockLeloRepository.preferences.value.isLoggedIn)
    }
}
