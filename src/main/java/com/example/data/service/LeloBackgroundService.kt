/*
 * Runs a started foreground service that keeps socket collectors alive and turns incoming chat
 * messages and call events into system notifications. onCreate prepares repository context and
 * notification channels, promotes the service to the foreground, and then launches one parent
 * coroutine with four child collectors. The companion's two flags are shared state: the message
 * collector reads them to hold back notifications for the chat the user is viewing. Cancelling the
 * parent job in onDestroy stops every collector, and onTaskRemoved arms a one-shot alarm that
 * restarts the service.
 */
package com.example.data.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import com.example.R
import com.example.core.notification.LeloNotificationManager
import com.example.data.repository.MockLeloRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class LeloBackgroundService : Service() {

    private val tag = "LeloBackgroundService"
    /**
     * Dispatchers.IO runs the collectors off the main thread; onDestroy cancels only
     * collectorsJob, not this scope.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO)
    private var collectorsJob: Job? = null

    companion object {
        /**
         * Read by the message collector; a notification is held back only when this is true and
         * currentActiveChatUserId matches the sender.
         */
        var isAppInForeground: Boolean = false
        var currentActiveChatUserId: String? = null

        /**
         * On Android O and later, startForegroundService requires the service to call
         * startForeground soon afterwards, which onCreate does. Failures are logged, not rethrown.
         */
        fun start(context: Context) {
            val intent = Intent(context, LeloBackgroundService::class.java)
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            } catch (e: Exception) {
                Log.e("LeloBackgroundService", "Failed to start service: ${e.message}")
            }
        }

        fun stop(context: Context) {
            val intent = Intent(context, LeloBackgroundService::class.java)
            try {
                context.stopService(intent)
            } catch (e: Exception) {
                // Ignore
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Runs before the collectors start, because they read repository preferences and user
        // lists.
        MockLeloRepository.initContext(applicationContext)
        // Channels must exist before the foreground notification is posted on CHANNEL_SERVICE_ID.
        LeloNotificationManager.createNotificationChannels(this)
        startForegroundServiceNotification()
        startSocketListeners()
        Log.i(tag, "LeloBackgroundService started in foreground")
    }

    private fun startForegroundServiceNotification() {
        val notification = NotificationCompat.Builder(this, LeloNotificationManager.CHANNEL_SERVICE_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("LELO Active")
            .setContentText("Connected for instant push calls & messages")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .build()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android Q, the three-argument overload declares the data-sync foreground type.
            startForeground(LeloNotificationManager.SERVICE_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(LeloNotificationManager.SERVICE_NOTIFICATION_ID, notification)
        }
    }

    private fun startSocketListeners() {
        // Cancelling any earlier job keeps a second call from doubling every collector.
        collectorsJob?.cancel()
        collectorsJob = serviceScope.launch {
            // Launch nested coroutines to listen to all events concurrently
            launch {
                MockLeloRepository.localChatSocket.incomingMessages.collect { msg ->
                    // Get the user context
                    val myId = MockLeloRepository.preferences.value.currentUserId
                    // A sender counts as the current user if senderId equals either the id or the
                    // display name, ignoring case; for example, senderId "ALICE" with displayName
                    // "alice" is skipped.
                    val myName = MockLeloRepository.preferences.value.displayName

                    // Check if we are receiving a message from someone else
                    if (!msg.senderId.equals(myId, true) && !msg.senderId.equals(myName, true)) {
                        // Check if user is CURRENTLY actively chatting with this exact sender
                        val isChattingWithSender = isAppInForeground && 
                                currentActiveChatUserId?.equals(msg.senderId, true) == true

                        // A null currentActiveChatUserId yields false, so the message is notified.
                        if (!isChattingWithSender) {
                            // Find sender user data
                            val senderUser = MockLeloRepository.allUsers.value.find { 
                                // Matches by id or display name, because senderId may carry
                                // either.
                                it.id.equals(msg.senderId, true) || it.displayName.equals(msg.senderId, true)
                            }
                            // If no user matches, the raw senderId becomes the title.
                            val displayName = senderUser?.displayName ?: msg.senderId

                            // Trigger instant notification!
                            LeloNotificationManager.showIncomingMessageNotification(
                                context = applicationContext,
                                messageId = msg.id,
                                senderId = msg.senderId,
                                senderName = displayName,
                                text = msg.text,
                                type = msg.messageType.name
                            )
                        }
                    }
                }
            }

            // Call notifications are not filtered by foreground state or sender.
            launch {
                MockLeloRepository.localChatSocket.incomingCalls.collect { call ->
                    // Trigger incoming call full-screen intent notification!
                    LeloNotificationManager.showIncomingCallNotification(
                        context = applicationContext,
                        callerId = call.callerId,
                        callerName = call.callerName,
                        roomId = call.roomId,
                        callType = call.callType
                    )
                }
            }

            // callEnded and callRejected are separate flows, but both clear the same call
            // notification.
            launch {
                MockLeloRepository.localChatSocket.callEnded.collect {
                    // Stop active call notifications
                    LeloNotificationManager.cancelCallNotification(applicationContext)
                }
            }

            launch {
                MockLeloRepository.localChatSocket.callRejected.collect {
                    // Stop active call notifications
                    LeloNotificationManager.cancelCallNotification(applicationContext)
                }
            }
        }
    }

    /**
     * The intent is never read, so a null intent on a sticky restart is harmless.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Return START_STICKY so Android restarts the service automatically if killed
        return START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Schedule service restart when user swipes app from recents
        try {
            // Setting the package keeps the restart intent explicit to this app.
            val restartServiceIntent = Intent(applicationContext, LeloBackgroundService::class.java).apply {
                `package` = packageName
            }
            // Request code 1 with FLAG_ONE_SHOT gives a single-use restart intent, and
            // FLAG_IMMUTABLE stops other apps from changing it.
            val restartServicePendingIntent = PendingIntent.getService(
                this, 1, restartServiceIntent,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
            )
            // The safe cast means a missing AlarmManager skips scheduling instead of throwing.
            val alarmService = getSystemService(Context.ALARM_SERVICE) as? AlarmManager
            // ELAPSED_REALTIME_WAKEUP fires 1000 ms later even if the device is asleep.
            alarmService?.set(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 1000L,
                restartServicePendingIntent
            )
        } catch (e: Exception) {
            Log.e(tag, "Failed to schedule restart on task removed: ${e.message}")
        }
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        // Cancelling the parent stops all four child collectors at once.
        collectorsJob?.cancel()
        Log.i(tag, "LeloBackgroundService stopped")
        super.onDestroy()
    }

    /**
     * Returning null means the service is only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
