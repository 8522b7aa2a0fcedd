/*
 * Checks that a message notification, tapped when no activity exists, starts MainActivity on that
 * chat. The message is posted to Backend first, so the chat has it to show. The notification is
 * posted directly through LeloNotificationManager. Its content intent is taken from Robolectric's
 * shadow NotificationManager, and the Intent it wraps is used to build the activity.
 */
package com.example

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.example.core.notification.LeloNotificationManager
import com.example.data.service.LeloBackgroundService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J16: tapping a message notification while the app is not running starts it on that chat. */
@RunWith(RobolectricTestRunner::class)
class NotificationColdStartTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun tapWhileTheAppIsNotRunningOpensTheChat() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val me = Backend.register("Mira")
        val noor = Backend.register("Noor")
        saveSettings(me, "Mira")
        Backend.post("/api/messages", JSONObject().put("senderId", noor).put("senderName", "Noor").put("receiverId", me)
            .put("text", "Sent while closed").put("type", "TEXT"))
        // The notification is posted with only the application context, before any activity or
        // service has been created.
        LeloNotificationManager.showIncomingMessageNotification(app, "m_closed", noor, "Noor", "Sent while closed")
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Picks the notification titled with the sender's name and takes its tap PendingIntent.
        val tap = shadowOf(manager).allNotifications.first { shadowOf(it).contentTitle == "Noor" }.contentIntent

        // The tap starts the activity: the event waits for the app's collector instead of being lost.
        Robolectric.buildActivity(MainActivity::class.java, shadowOf(tap).savedIntent).setup()
        rule.waitForText("Sent while closed")
        // The opened chat must be recorded as the active one in LeloBackgroundService.
        assertEquals(noor, LeloBackgroundService.currentActiveChatUserId)
    }
}
