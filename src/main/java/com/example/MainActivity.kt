package com.example

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.example.app.LeloApp
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.example.core.notification.LeloNotificationManager
import com.example.core.notification.LeloNotificationManager.ACTION_ACCEPT_CALL
import com.example.core.notification.LeloNotificationManager.ACTION_DECLINE_CALL
import com.example.core.notification.LeloNotificationManager.ACTION_OPEN_CHAT
import com.example.core.notification.LeloNotificationManager.EXTRA_CALLER_ID
import com.example.core.notification.LeloNotificationManager.EXTRA_CALLER_NAME
import com.example.core.notification.LeloNotificationManager.EXTRA_CALL_TYPE
import com.example.core.notification.LeloNotificationManager.EXTRA_ROOM_ID
import com.example.core.notification.LeloNotificationManager.EXTRA_SENDER_ID
import com.example.core.notification.LeloNotificationManager.EXTRA_SENDER_NAME
import com.example.data.repository.MockLeloRepository
import com.example.data.service.LeloBackgroundService
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * MainActivity — Single Activity architecture hosting the Compose UI.
 *
 * Features:
 * - Edge-to-Edge enabled directly before layout setup.
 * - Post-Notifications Runtime Permission Request (Android 13+).
 * - Reports application foreground visibility state to LeloBackgroundService.
 */
class MainActivity : ComponentActivity() {

    /**
     * An event sent while nothing collects (a cold start from a notification) waits in the buffer
     * for the UI's collector, and each event is delivered once. trySend never suspends; with all 8
     * buffer slots full it fails and the event is dropped, which callers here ignore.
     */
    companion object {
        // Published whenever the activity is opened via a notification intent.
        private val _notificationEvents = Channel<NotificationNavigationEvent>(8)
        val notificationEvents: Flow<NotificationNavigationEvent> =
            _notificationEvents.receiveAsFlow()
    }

    /**
     * Registered as a field so it exists before the activity starts. The result is ignored, so a
     * denial changes nothing here.
     */
    private val postNotificationsPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { _ ->
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // initContext runs before handleIntent, which uses the repository's chat socket on
        // decline.
        super.onCreate(savedInstanceState)
        
        // Provide the Application Context to the mock repository
        MockLeloRepository.initContext(applicationContext)

        // Initialize and register notification channels
        LeloNotificationManager.createNotificationChannels(this)

        // Edge-to-Edge configuration
        enableEdgeToEdge()

        // Ask for the notification runtime permission if needed
        requestNotificationPermission()

        // Process initial deep-link/action intent when activity cold-starts from notification tap
        handleIntent(intent)

        setContent {
            LeloApp()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent() pointing at the latest intent instead of the launch intent.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        // A null intent or missing action does nothing, and unknown actions match no branch.
        // Missing extras below become empty strings.
        val action = intent?.action ?: return

        when (action) {
            ACTION_OPEN_CHAT -> {
                val senderId   = intent.getStringExtra(EXTRA_SENDER_ID)   ?: ""
                val senderName = intent.getStringExtra(EXTRA_SENDER_NAME) ?: ""
                // A blank sender id emits nothing.
                if (senderId.isNotBlank()) {
                    _notificationEvents.trySend(NotificationNavigationEvent.OpenChat(senderId, senderName))
                }
            }
            ACTION_ACCEPT_CALL -> {
                val callerId   = intent.getStringExtra(EXTRA_CALLER_ID)   ?: ""
                val callerName = intent.getStringExtra(EXTRA_CALLER_NAME) ?: ""
                val roomId     = intent.getStringExtra(EXTRA_ROOM_ID)     ?: ""
                val callType   = intent.getStringExtra(EXTRA_CALL_TYPE)   ?: ""
                LeloNotificationManager.cancelCallNotification(this)
                _notificationEvents.trySend(
                    NotificationNavigationEvent.AcceptCall(
                        callerId   = callerId,
                        callerName = callerName,
                        roomId     = roomId,
                        callType   = callType
                    )
                )
            }
            ACTION_DECLINE_CALL -> {
                val callerId = intent.getStringExtra(EXTRA_CALLER_ID) ?: ""
                val roomId   = intent.getStringExtra(EXTRA_ROOM_ID)   ?: ""
                // The call notification is cancelled and the call rejected whether or not anything
                // receives the event.
                LeloNotificationManager.cancelCallNotification(this)
                // Reject the call on the local chat socket
                MockLeloRepository.localChatSocket.rejectCall(callerId, "declined_from_notification")
                _notificationEvents.trySend(NotificationNavigationEvent.DeclineCall(callerId, roomId))
            }
        }
    }

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that no request is
        // made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val hasPermission = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED

            if (!hasPermission) {
                postNotificationsPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Report that the app is now in the foreground
        LeloBackgroundService.isAppInForeground = true
    }

    /**
     * Uses onStop, not onPause, so a visible but partly covered activity still counts as
     * foreground.
     */
    override fun onStop() {
        super.onStop()
        // Report that the app has left the foreground
        LeloBackgroundService.isAppInForeground = false
    }
}
