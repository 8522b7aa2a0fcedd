/*
 * Turns notification navigation events into screen and call-state changes. OpenChat resolves the
 * sender to a user, gets or creates that user's conversation and shows the chat screen. AcceptCall
 * resolves the caller, stops ringtones, clears the incoming-call state, tells the socket and opens
 * a video or audio call screen. DeclineCall only stops ringtones and clears the incoming-call
 * state. allUsers is only read here, while activeScreen and incomingCallEvent are written.
 */
package com.example.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.example.NotificationNavigationEvent
import com.example.data.models.ActivityStatus
import com.example.data.models.User
import com.example.data.repository.MockLeloRepository
import com.example.data.socket.IncomingCallEvent
import com.example.feature.calls.CallRingtoneManager

import kotlinx.coroutines.flow.FlowCollector

class NavigationEventCollector(
    private val allUsers: State<List<User>>,
    private val activeScreen: MutableState<ActiveScreen>,
    private val incomingCallEvent: MutableState<IncomingCallEvent?>
) : FlowCollector<NotificationNavigationEvent> {
    override suspend fun emit(value: NotificationNavigationEvent) {
        // Users are matched by id ignoring case, so a senderId of "ABC" finds a user with id
        // "abc". A blank name, including one that is all spaces, falls back to the id.
        when (value) {
            is NotificationNavigationEvent.OpenChat -> {
                // Unknown senders get a placeholder user built from the notification data
                val targetUser = allUsers.value.firstOrNull { it.id.equals(value.senderId, ignoreCase = true) }
                    ?: User(
                        value.senderId,
                        value.senderName.ifBlank { value.senderId },
                        25,
                        1.0,
                        "Non-binary",
                        listOf("Connections"),
                        ActivityStatus.OnlineNow,
                        1,
                        value.senderName.hashCode()
                    )
                // The conversation is built from the resolved or placeholder user, so a chat opens
                // even for a sender missing from allUsers.
                val conversation = MockLeloRepository.getOrCreateConversation(targetUser)
                activeScreen.value = ActiveScreen.Chat(conversation)
            }
            is NotificationNavigationEvent.AcceptCall -> {
                // Unknown callers get a placeholder user built from the notification data
                val caller = allUsers.value.firstOrNull { it.id.equals(value.callerId, ignoreCase = true) }
                    ?: User(
                        value.callerId,
                        value.callerName.ifBlank { value.callerId },
                        25,
                        1.0,
                        "Non-binary",
                        listOf("Voice Calls"),
                        ActivityStatus.OnlineNow,
                        1,
                        value.callerName.hashCode()
                    )
                // These are the same two steps DeclineCall takes, run before accepting, so no
                // incoming-call state is left once the call screen shows.
                CallRingtoneManager.stopAll()
                incomingCallEvent.value = null
                // Tell the caller, as the in-app accept does.
                MockLeloRepository.localChatSocket.acceptCall(value.callerId, value.roomId)
                // Only a callType equal to "video" in any case, such as "VIDEO", opens a video
                // screen; "audio", an empty string or any other value opens an audio screen.
                activeScreen.value = if (value.callType.equals("video", ignoreCase = true)) {
                    ActiveScreen.VideoCall(caller, value.roomId, true)
                } else {
                    ActiveScreen.AudioCall(caller, value.roomId, true)
                }
            }
            is NotificationNavigationEvent.DeclineCall -> {
                CallRingtoneManager.stopAll()
                incomingCallEvent.value = null
            }
        }
    }
}
