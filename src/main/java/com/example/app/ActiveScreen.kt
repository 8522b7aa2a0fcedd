/*
 * Lists every screen the app can show as a sealed set, with the data each screen needs carried in
 * its fields, so an exhaustive when must handle every case.
 */
package com.example.app

import com.example.data.models.Conversation
import com.example.data.models.Message
import com.example.data.models.User

sealed interface ActiveScreen {
    data object Onboarding : ActiveScreen
    data object AuthPreview : ActiveScreen
    data object SubscriptionPlans : ActiveScreen
    data object AuthFlow : ActiveScreen
    data object MainTabs : ActiveScreen
    data class Chat(val conversation: Conversation) : ActiveScreen
    data class OneTimeMedia(val conversationId: String, val message: Message) : ActiveScreen
    data object LocalLiveChat : ActiveScreen
    /**
     * Without an explicit roomId, a fresh room id is stamped from the clock when the screen is
     * created.
     */
    data class AudioCall(
        val user: User,
        val roomId: String = "call_${System.currentTimeMillis()}",
        val isIncoming: Boolean = false
    ) : ActiveScreen
    /**
     * Same clock-based default, under a call_video_ prefix.
     */
    data class VideoCall(
        val user: User,
        val roomId: String = "call_video_${System.currentTimeMillis()}",
        val isIncoming: Boolean = false
    ) : ActiveScreen
}
