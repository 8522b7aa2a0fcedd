/*
 * Holds the signed-in user's preferences, discover filters, user list, conversation previews and
 * message lists as StateFlows, and keeps them in step with a chat server over HTTP and a socket.
 * initContext has to run first: it binds the SharedPreferences store and restores a saved session,
 * which connects the socket, starts the background service and launches a sync. Local actions such
 * as sending, reading and opening one-time photos change the flows at once, then report to the
 * server in repositoryScope coroutines, while socket events come back through collectors started
 * in init. Each conversation's messages are stored under several alias keys, so a lookup by
 * conversation ID, by the other user's ID or by the "c_" prefixed ID finds the same list.
 */
package com.example.data.repository

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import com.example.core.theme.ThemeMode
import com.example.data.models.ActivityFilter
import com.example.data.models.ActivityStatus
import com.example.data.models.Conversation
import com.example.data.models.FilterState
import com.example.data.models.Message
import com.example.data.models.MessageDeliveryStatus
import com.example.data.models.MessageType
import com.example.data.models.OneTimeMediaState
import com.example.data.models.ReplyPreview
import com.example.data.models.SortOption
import com.example.data.models.SubscriptionTier
import com.example.data.models.User
import com.example.data.models.UserPreferences
import com.example.data.service.LeloBackgroundService
import com.example.data.socket.LocalChatSocket
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * As a Kotlin object this is a single process-wide instance. Its init block runs on first access,
 * so the socket collectors start before any caller can reach initContext.
 */
object MockLeloRepository {
    private const val TAG = "MockLeloRepository"

    /**
     * Null until initContext runs. While it is null, the background service start is skipped by
     * the safe call.
     */
    private var appContext: Context? = null
    /**
     * Null until initContext runs. Before that, every save and flag write goes through a safe call
     * and does nothing.
     */
    private var sharedPrefs: SharedPreferences? = null

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope or its siblings.
     * The IO dispatcher suits the blocking OkHttp execute() calls made in its children.
     */
    internal val repositoryScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * A single shared client is used for every request here. Calls use the blocking execute(), so
     * they are always wrapped in the IO dispatcher.
     */
    internal val httpClient = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * A shared JSON content type for request bodies sent to the server. It is internal so other
     * code in the module can reuse it.
     */
    internal val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

    // Real-time chat socket
    val localChatSocket = LocalChatSocket(repositoryScope)

    // User Preferences State
    internal val _preferences = MutableStateFlow(UserPreferences())
    /**
     * Public read-only view of the preferences. Writers in this module assign _preferences.value
     * directly, always by copy(), so each change emits a new immutable value.
     */
    val preferences: StateFlow<UserPreferences> = _preferences.asStateFlow()

    // Filter State
    private val _filterState = MutableStateFlow(FilterState())
    val filterState: StateFlow<FilterState> = _filterState.asStateFlow()

    // Raw Users list
    private val _allUsers = MutableStateFlow<List<User>>(emptyList())
    /**
     * fetchDiscoverUsers replaces this list wholesale. blockUser, unblockUser and hideUser rewrite
     * single entries by copy.
     */
    val allUsers: StateFlow<List<User>> = _allUsers.asStateFlow()

    // Filtered Users list (computed)
    val filteredUsers: Flow<List<User>> = combine(_allUsers, _filterState, _preferences) { users, filter, pref ->
        val activeUserTier = pref.subscriptionTier

        // The subscription tier caps the usable radar distance
        val scanRadius = activeUserTier.getMaxRadarDistanceKm()
        // The smaller of the user's chosen distance and the tier's cap wins. For example, a 50 km
        // filter with a tier that allows 10 km scans 10 km, and a 5 km filter on that same tier
        // scans 5 km.
        val radiusToUse = minOf(filter.maxDistanceKm, scanRadius)

        // 1. Exclude blocked/hidden users
        val filtered = users.filter { u -> !u.isBlocked && !u.isHidden }
            .filter { u -> filter.minAge <= u.age && u.age <= filter.maxAge }
            .filter { u -> u.distanceKm <= radiusToUse }
            .filter { u ->
                if (filter.genderPreference == "All") true
                else u.gender?.equals(filter.genderPreference, ignoreCase = true) == true
            }
            .filter { u -> if (filter.newProfilesOnly) u.isNewUser else true }
            .filter { u ->
                when (filter.activityFilter) {
                    // ALL lets every remaining user through unchanged.
                    ActivityFilter.ALL -> true
                    // Only users whose status is exactly OnlineNow pass.
                    ActivityFilter.ONLINE_NOW -> u.activityStatus is ActivityStatus.OnlineNow
                    // Both OnlineNow and Active30MinAgo pass, so this is a superset of ONLINE_NOW.
                    ActivityFilter.WITHIN_30_MIN -> u.activityStatus is ActivityStatus.OnlineNow || u.activityStatus is ActivityStatus.Active30MinAgo
                    // Every status except Hidden passes, which includes ActiveRecently and
                    // ActiveToday.
                    ActivityFilter.TODAY -> u.activityStatus !is ActivityStatus.Hidden
                }
            }
            .filter { u ->
                if (filter.selectedInterests.isEmpty()) true
                else u.interests.any { filter.selectedInterests.contains(it) }
            }

        // 2. Apply Sorting
        when (filter.sortBy) {
            // The when is the lambda's last expression, so the sorted list is what filteredUsers
            // emits. Any change to users, filters or preferences re-runs the filter chain and then
            // this sort.
            SortOption.RECENTLY_ACTIVE -> filtered.sortedWith(ActivityStatusComparator())
            SortOption.NEAREST_FIRST -> filtered.sortedWith(DistanceComparator())
            SortOption.NEWEST_PROFILES -> filtered.sortedWith(DaysSinceJoinedComparator())
        }
    }

    // Conversation previews
    internal val _conversations = MutableStateFlow<List<Conversation>>(emptyList())
    /**
     * Newly created conversations are prepended. Updates to existing ones keep their position,
     * because they are rewritten with map.
     */
    val conversations: StateFlow<List<Conversation>> = _conversations.asStateFlow()

    // Messages for each conversation, indexed by conversation or user ID
    private val _messagesMap = MutableStateFlow<Map<String, List<Message>>>(emptyMap())
    /**
     * One conversation can appear under up to three keys, the conversation ID, "c_" plus the other
     * user's ID, and the bare user ID, each holding the same list.
     */
    val messagesMap: StateFlow<Map<String, List<Message>>> = _messagesMap.asStateFlow()

    // Loading states
    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    private val _isRefreshing = MutableStateFlow(false)
    /**
     * Set to true for the duration of fetchDiscoverUsers and cleared in its finally block.
     */
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    // Forward real-time socket events into local state
    init {
        // Each socket stream gets its own coroutine, so a slow or failed collector cannot hold up
        // the other three. Under SupervisorJob, one failing collector does not cancel the rest.
        repositoryScope.launch {
            localChatSocket.incomingMessages.collect(IncomingMessageCollector)
        }
        repositoryScope.launch {
            localChatSocket.messageStatusUpdates.collect(MessageStatusCollector)
        }
        repositoryScope.launch {
            localChatSocket.messagesReadEvents.collect(ReadEventCollector)
        }
        repositoryScope.launch {
            localChatSocket.oneTimeExpiredEvents.collect(ExpiredMessageCollector)
        }
    }

    // Initialize the application context and load persisted login session if any
    fun initContext(context: Context) {
        // The application context is stored so that no Activity is kept alive. It is refreshed on
        // every call, while the session restore below runs only once.
        appContext = context.applicationContext
        // The null check makes repeated calls cheap: the session is loaded, the socket connected
        // and the service started only on the first call.
        if (sharedPrefs == null) {
            sharedPrefs = context.getSharedPreferences("lelo_session_prefs", Context.MODE_PRIVATE)
            loadPersistedSession()
        }
    }

    private fun loadPersistedSession() {
        val prefs = sharedPrefs ?: return
        // Missing keys read as false, so a fresh install is neither logged in nor onboarded.
        val isLoggedIn = prefs.getBoolean("is_logged_in", false)
        val onboardingCompleted = prefs.getBoolean("is_onboarding_completed", false)

        // The elvis operators turn a null stored value into an empty string. The isNotBlank checks
        // below then treat it as absent.
        val currentUserId = prefs.getString("user_id", "") ?: ""
        val displayName = prefs.getString("display_name", "") ?: ""
        val email = prefs.getString("email", "") ?: ""
        // The default address applies only when no server_url is stored. The next line copies a
        // stored address into preferences even when no session is restored.
        val serverUrl = prefs.getString("server_url", "http://10.99.70.133:3000") ?: ""
        // A saved server address applies whether or not a session is saved.
        if (prefs.contains("server_url")) _preferences.value = _preferences.value.copy(currentServerUrl = serverUrl)

        Log.i(TAG, "Loaded persisted session: isLoggedIn=$isLoggedIn, isOnboardingCompleted=$onboardingCompleted, userId=$currentUserId, name=$displayName, email=$email")

        // A session is restored only when the flag is set and both the user ID and the display
        // name are non-blank. Otherwise only the onboarding flag is restored.
        if (isLoggedIn && currentUserId.isNotBlank() && displayName.isNotBlank()) {
            // A blank stored email is replaced by an address built from the display name, the same
            // rule initUserSession uses.
            _preferences.value = _preferences.value.copy(
                isLoggedIn = true,
                isOnboardingCompleted = true,
                currentUserId = currentUserId,
                currentServerUrl = serverUrl,
                displayName = displayName,
                email = if (email.isNotBlank()) email else "$displayName@gmail.com"
            )

            // Connect the socket
            localChatSocket.connect(serverUrl, currentUserId, displayName, "user_$currentUserId")

            // Start the background service
            appContext?.let { ctx -> LeloBackgroundService.start(ctx) }

            // Sync users and conversations from the server
            repositoryScope.launch {
                // The sync runs in repositoryScope, so initContext returns without waiting for the
                // network.
                syncPersistedSession(serverUrl, currentUserId)
            }
        } else if (onboardingCompleted) {
            // The user has finished onboarding but has no usable session, so only that flag is
            // restored.
            _preferences.value = _preferences.value.copy(
                isOnboardingCompleted = true
            )
        }
    }

    /**
     * Always writes is_onboarding_completed as true, whatever isLoggedIn is, and always writes all
     * six keys together.
     */
    private fun savePersistedSession(
        isLoggedIn: Boolean,
        currentUserId: String,
        displayName: String,
        email: String,
        serverUrl: String
    ) {
        // When initContext has not run yet, sharedPrefs is null and nothing is written.
        sharedPrefs?.edit()?.apply {
            putBoolean("is_logged_in", isLoggedIn)
            putBoolean("is_onboarding_completed", true)
            putString("user_id", currentUserId)
            putString("display_name", displayName)
            putString("email", email)
            putString("server_url", serverUrl)
            // apply() writes to disk asynchronously, so a crash right after this call may lose the
            // write.
            apply()
        }
    }

    // Initialize session on successful login or onboarding completion
    fun initUserSession(userId: String, displayName: String, email: String = "", serverUrl: String) {
        // Same fallback rule as loadPersistedSession, so the saved and in-memory email always
        // match.
        val finalEmail = if (email.isNotBlank()) email else "$displayName@gmail.com"
        Log.i(TAG, "Initializing user session for $displayName ($userId, $finalEmail$serverUrl")
        // Preferences are updated before the socket connects and before the sync launches, so
        // anything that reads the current user ID or server URL sees the new session.
        _preferences.value = _preferences.value.copy(
            isOnboardingCompleted = true,
            isLoggedIn = true,
            currentUserId = userId,
            currentServerUrl = serverUrl,
            displayName = displayName,
            email = finalEmail
        )

        // Save to persisted SharedPreferences
        savePersistedSession(true, userId, displayName, finalEmail, serverUrl)

        // Connect the chat socket
        localChatSocket.connect(serverUrl, userId, displayName, "user_$userId")

        // Start the background service
        appContext?.let { ctx -> LeloBackgroundService.start(ctx) }

        // Fetch discover users and recent conversations
        repositoryScope.launch {
            // Runs in the background; initUserSession returns right after the socket connect and
            // service start.
            syncUserSession(serverUrl, userId)
        }
    }

    /**
     * Returns how many users were loaded, or 0 on any failure. Null arguments fall back to the
     * current preferences.
     */
    suspend fun syncDiscoverUsers(serverUrl: String? = null, currentUserId: String? = null): Int = withContext(Dispatchers.IO) {
        // fetchDiscoverUsers applies the same fallback. Resolving it here as well means the
        // function is never called with a null it would have to handle.
        val effectiveUrl = serverUrl ?: preferences.value.currentServerUrl
        val effectiveUserId = currentUserId ?: preferences.value.currentUserId
        fetchDiscoverUsers(effectiveUrl, effectiveUserId)
    }

    suspend fun syncConversations(serverUrl: String? = null, currentUserId: String? = null) {
        withContext(Dispatchers.IO) {
            fetchConversations(serverUrl, currentUserId)
        }
    }

    /**
     * fetchMessages takes its arguments in the opposite order (otherUserId first), so keep them
     * swapped if you edit this call.
     */
    suspend fun syncMessagesForConversation(convId: String, otherUserId: String) {
        withContext(Dispatchers.IO) {
            fetchMessages(otherUserId, convId)
        }
    }

    /**
     * Every list in the map is scanned, so all alias keys that hold the message get the new
     * status. A conversation preview changes only when its last message is that same message.
     */
    internal fun updateMessageStatus(messageId: String, status: MessageDeliveryStatus) {
        _messagesMap.value = _messagesMap.value.mapValues { (_, msgs) ->
            msgs.map { msg ->
                if (msg.id == messageId) msg.copy(deliveryStatus = status) else msg
            }
        }
        _conversations.value = _conversations.value.map { conv ->
            if (conv.lastMessage.id == messageId) {
                conv.copy(lastMessage = conv.lastMessage.copy(deliveryStatus = status))
            } else conv
        }
    }

    /**
     * Marks our own outgoing messages as READ once the other side reports it has read them.
     * readerId serves as both conversation ID and user ID, and any key that contains it also
     * matches, so for reader "42" the key "c_42" is updated too.
     */
    internal fun handleMessagesReadEvent(readerId: String) {
        // An empty string is contained in every key, so without this guard a blank reader would
        // mark messages in every conversation as READ.
        if (readerId.isBlank()) return
        val convId = readerId
        val userId = readerId

        // Update messages map to mark all of our outgoing messages as READ
        _messagesMap.value = _messagesMap.value.mapValues { (key, msgs) ->
            if (key == convId || key == userId || key.contains(readerId, ignoreCase = true)) {
                msgs.map { msg ->
                    if (msg.isFromMe) {
                        msg.copy(deliveryStatus = MessageDeliveryStatus.READ)
                    } else msg
                }
            } else msgs
        }

        // Update conversations list
        _conversations.value = _conversations.value.map { conv ->
            if (conv.participant.id.equals(readerId, ignoreCase = true) || conv.id == convId) {
                // Only our own last message can carry a read receipt, so an incoming last message
                // is left as it is.
                val updatedLastMsg = if (conv.lastMessage.isFromMe) {
                    conv.lastMessage.copy(deliveryStatus = MessageDeliveryStatus.READ)
                } else conv.lastMessage
                conv.copy(lastMessage = updatedLastMsg)
            } else conv
        }
    }

    /**
     * The counterpart of handleMessagesReadEvent. It marks the other user's incoming messages as
     * READ and resets the unread count. The steps run in order: socket receipt first, then local
     * state, then the server report.
     */
    fun markConversationAsRead(otherUserId: String) {
        // Blank IDs return early, because an empty string would match every key in the contains
        // check below.
        if (otherUserId.isBlank()) return
        val currentUserId = preferences.value.currentUserId
        // A trailing slash is trimmed so that paths appended later do not produce a double slash.
        // A blank URL skips the server report at the end.
        val serverUrl = preferences.value.currentServerUrl.trimEnd('/')

        // 1. Send the read receipt over the socket
        localChatSocket.sendReadReceipt(otherUserId)

        // 2. Mark local state
        val convId = otherUserId
        // The matching rule is the same as in handleMessagesReadEvent, but here only messages not
        // sent by us are marked, since these are the ones we have just read.
        _messagesMap.value = _messagesMap.value.mapValues { (key, msgs) ->
            if (key == convId || key == otherUserId || key.contains(otherUserId, ignoreCase = true)) {
                msgs.map { msg ->
                    if (!msg.isFromMe) {
                        msg.copy(deliveryStatus = MessageDeliveryStatus.READ)
                    } else msg
                }
            } else msgs
        }

        // Whole-list rewrite. Only the matching conversation's unreadCount drops to 0, and the
        // order of the list is unchanged.
        _conversations.value = _conversations.value.map { conv ->
            if (conv.participant.id.equals(otherUserId, ignoreCase = true) || conv.id == convId) {
                conv.copy(unreadCount = 0)
            } else conv
        }

        // 3. Report the read receipts to the server
        if (serverUrl.isNotBlank() && currentUserId.isNotBlank()) {
            // The report runs in the background and needs both a server URL and our own user ID,
            // otherwise it is skipped.
            repositoryScope.launch {
                sendReadReceiptRemote(serverUrl, otherUserId, currentUserId)
            }
        }
    }

    /**
     * Handles a chat message that arrives from the socket. It sends a delivery receipt, possibly
     * sends a read receipt, appends the message under the sender's key, and creates or updates the
     * sender's conversation preview.
     */
    internal fun handleIncomingRealMessage(rawMsg: Message) {
        val currentUserId = preferences.value.currentUserId
        val myDisplayName = preferences.value.displayName

        // Avoid adding outgoing messages twice if echoed back
        if (rawMsg.senderId.equals(currentUserId, ignoreCase = true) || rawMsg.senderId.equals(myDisplayName, ignoreCase = true)) return

        // 1. Send delivery receipt to server and original sender instantly
        localChatSocket.sendDeliveryReceipt(rawMsg.id, rawMsg.senderId)

        // 2. Mark incoming message as READ and clear unreads if we are looking at that chat screen
        val isChattingWith = LeloBackgroundService.isAppInForeground &&
                LeloBackgroundService.currentActiveChatUserId
                    ?.equals(rawMsg.senderId, ignoreCase = true) == true

        // A read receipt goes out only when the app is in the foreground and the open chat is with
        // this sender. The same flag keeps the unread count at 0 below.
        if (isChattingWith) {
            localChatSocket.sendReadReceipt(rawMsg.senderId)
        }

        // The sender ID doubles as the conversation ID. When no loaded user matches it by ID or
        // display name, a placeholder User with fixed defaults, named after the sender ID, is used
        // for the preview.
        val senderPersonId = rawMsg.senderId

        // Find existing conversation or create on the fly
        val matchedUser = _allUsers.value.find { u ->
            u.id.equals(senderPersonId, ignoreCase = true) || u.displayName.equals(senderPersonId, ignoreCase = true)
        } ?: User(
            id = senderPersonId,
            displayName = senderPersonId,
            age = 25,
            distanceKm = 1.0,
            gender = "Non-binary",
            interests = listOf("Private Chat", "Connections"),
            activityStatus = ActivityStatus.OnlineNow,
            daysSinceJoined = 1,
            avatarSeed = 101,
            locality = "Nearby",
            headline = "Active LELO member"
        )

        // convId and senderPersonId hold the same value, so both lookups and both map entries
        // below refer to a single key.
        val convId = senderPersonId
        val currentMessages = _messagesMap.value[convId] ?: _messagesMap.value[senderPersonId] ?: emptyList()
        // Messages are deduplicated by ID, so a re-delivered message is not appended twice. The
        // preview is still updated either way.
        if (currentMessages.none { it.id == rawMsg.id }) {
            val updated = currentMessages + rawMsg
            _messagesMap.value = _messagesMap.value + (convId to updated) + (senderPersonId to updated)
        }

        // Upsert conversation preview
        val existingConv = _conversations.value.find { it.participant.id == matchedUser.id }
        // For an existing conversation, unreadCount grows by one unless the chat is open. For
        // example, 2 becomes 3, or it resets to 0 while the user is chatting with this sender.
        if (existingConv != null) {
            _conversations.value = _conversations.value.map { c ->
                if (c.participant.id == matchedUser.id) {
                    c.copy(
                        lastMessage = rawMsg,
                        unreadCount = if (isChattingWith) 0 else c.unreadCount + 1,
                        updatedAt = System.currentTimeMillis()
                    )
                } else c
            }
        } else {
            val newConv = Conversation(
                id = convId,
                participant = matchedUser,
                lastMessage = rawMsg,
                unreadCount = if (isChattingWith) 0 else 1,
                updatedAt = System.currentTimeMillis()
            )
            // New conversations go to the front of the list. Existing ones are updated in place
            // above and keep their position.
            _conversations.value = listOf(newConv) + _conversations.value
        }
    }

    // Start or locate a conversation session with a specific user
    fun getOrCreateConversation(user: User): Conversation {
        // Matching is by participant ID. A second call for the same user returns the conversation
        // created by the first call.
        val existing = _conversations.value.find { it.participant.id == user.id }
        if (existing != null) return existing

        // This placeholder message exists only in the preview. It is not added to the message map
        // and not sent to the server.
        val initialMsg = Message(
            id = UUID.randomUUID().toString(),
            senderId = preferences.value.currentUserId.ifBlank { "" },
            text = "Started connection with ${user.displayName}",
            timestamp = "Just now",
            isFromMe = true,
            messageType = MessageType.TEXT
        )

        val newConv = Conversation(
            id = user.id,
            participant = user,
            lastMessage = initialMsg
        )
        // Only the conversation list changes; the message map gets no entry until a message is
        // sent or fetched.
        _conversations.value = listOf(newConv) + _conversations.value
        return newConv
    }

    // Send a message to a chat
    fun sendMessage(
        convId: String,
        text: String,
        replyTo: ReplyPreview? = null,
        type: MessageType = MessageType.TEXT,
        isOneTime: Boolean = false,
        mediaUrl: String? = null,
        allowRecipientToSave: Boolean = false,
        voiceDuration: Int? = null
    ) {
        val currentUserId = preferences.value.currentUserId.ifBlank { "" }
        val myDisplayName = preferences.value.displayName.ifBlank { "" }
        // The ID has the form msg_<current millis>_<random 100..999>. The same ID is used locally
        // and sent to the server, so later status updates can find this message.
        val msgId = "msg_${System.currentTimeMillis()}_${(100..999).random()}"

        // A one-time message is stored locally as ONE_TIME_PHOTO in the UNOPENED state. The server
        // call below still receives the original type together with the isOneTime flag.
        val actualMessageType = if (isOneTime) MessageType.ONE_TIME_PHOTO else type
        val onetimeState = if (isOneTime) OneTimeMediaState.UNOPENED else null

        // 1. Construct message with SENT delivery status
        val newMsg = Message(
            id = msgId,
            senderId = currentUserId,
            text = text,
            timestamp = "Just now",
            isFromMe = true,
            messageType = actualMessageType,
            mediaUrl = mediaUrl,
            voiceDuration = voiceDuration,
            allowSave = allowRecipientToSave,
            replyTo = replyTo,
            oneTimeState = onetimeState,
            deliveryStatus = MessageDeliveryStatus.SENT
        )

        // 2. Identify target routing ID
        val currentConv = _conversations.value.find { it.id == convId }
        // With no matching conversation, the target is convId minus any "c_" prefix. For example,
        // "c_42" becomes "42", and "42" stays "42".
        val targetUserId = currentConv?.participant?.id ?: convId.removePrefix("c_")
        // With no matching conversation, the target ID doubles as the display name.
        val targetName = currentConv?.participant?.displayName ?: targetUserId

        // 3. Update local preview state instantly
        val currentMessages = _messagesMap.value[convId]
            ?: _messagesMap.value["c_$targetUserId"]
            ?: _messagesMap.value[targetUserId]
            ?: emptyList()
        // The existing list is looked up under the three aliases in turn, so the history is
        // continued whichever key it was stored under.
        val updatedMessages = currentMessages + newMsg

        // The updated list is written under all three aliases. For convId "c_42" that is "c_42"
        // twice and "42". For convId "42" it is "42", "c_42" and "42" again, and duplicate keys
        // simply overwrite.
        _messagesMap.value = _messagesMap.value +
                (convId to updatedMessages) +
                ("c_$targetUserId" to updatedMessages) +
                (targetUserId to updatedMessages)

        // Any conversation that matches by ID, by prefixed ID or by participant gets the new
        // preview. The list order is unchanged.
        _conversations.value = _conversations.value.map { c ->
            if (c.id == convId || c.id == "c_$targetUserId" || c.participant.id == targetUserId) {
                c.copy(
                    lastMessage = newMsg,
                    updatedAt = System.currentTimeMillis()
                )
            } else c
        }

        // 4. Send to the server
        repositoryScope.launch {
            // The upload runs in the background after the local state has changed. The local copy
            // keeps SENT until updateMessageStatus replaces it.
            sendMessageRemote(
                otherUserId = targetUserId,
                otherUserName = targetName,
                msgId = msgId,
                myId = currentUserId,
                myName = myDisplayName,
                text = text,
                isOneTime = isOneTime,
                type = type,
                mediaUrl = mediaUrl,
                allowRecipientToSave = allowRecipientToSave,
                voiceDuration = voiceDuration,
                replyTo = replyTo
            )
        }
    }

    /**
     * Decodes in two passes. The first reads only the image size, which chooses a power-of-two
     * sample size so that neither side exceeds 1280 pixels. The second decodes at that size and
     * re-encodes as JPEG.
     */
    internal fun getOptimizedImageBytes(context: Context, uri: Uri): ByteArray? {
        return try {
            val contentResolver = context.contentResolver
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // With inJustDecodeBounds set, no bitmap is allocated; only outWidth and outHeight are
            // filled in.
            contentResolver.openInputStream(uri)?.use { inputStream ->
                BitmapFactory.decodeStream(inputStream, null, options)
            }

            var sampleSize = 1
            val maxDim = 1280
            // For a 4000×3000 image the sample size goes 1, 2, 4 and stops, because 1000×750 fits.
            // If the bounds could not be read, the sizes are not positive, the loop never runs,
            // and the sample size stays 1.
            while (options.outWidth / sampleSize > maxDim || options.outHeight / sampleSize > maxDim) {
                sampleSize *= 2
            }

            val decodeOptions = BitmapFactory.Options().apply {
                inSampleSize = sampleSize
            }

            // A second stream is opened because the first was consumed and closed by use.
            contentResolver.openInputStream(uri)?.use { inputStream ->
                val bitmap = BitmapFactory.decodeStream(inputStream, null, decodeOptions)
                bitmap?.let {
                    val byteArrayOutputStream = ByteArrayOutputStream()
                    // JPEG at quality 80. The bitmap is recycled right after compressing, since
                    // only the bytes are returned.
                    it.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream)
                    it.recycle()
                    byteArrayOutputStream.toByteArray()
                }
            }
        } catch (e: Exception) {
            // Any failure while opening, decoding or compressing is logged and returns null. A
            // null stream or a failed decode also ends up as null.
            Log.e(TAG, "Failed to compress image: ${e.message}")
            null
        }
    }

    /**
     * Moves the upload onto the IO dispatcher so callers on the main thread can await it.
     */
    suspend fun uploadMediaUri(context: Context, uri: Uri, isVideo: Boolean = false): String? = withContext(Dispatchers.IO) {
        uploadMedia(context, uri, isVideo)
    }

    /**
     * Same IO wrapper as uploadMediaUri.
     */
    suspend fun uploadAudioFile(file: File): String? = withContext(Dispatchers.IO) {
        uploadAudio(file)
    }

    /**
     * Scans every list in the map, so all alias copies of the message show OPENED_EXPIRED. The
     * preview changes only when this message is the conversation's last.
     */
    fun markMessageAsExpiredLocally(messageId: String) {
        _messagesMap.value = _messagesMap.value.mapValues { (_, msgs) ->
            msgs.map { msg ->
                if (msg.id == messageId) msg.copy(oneTimeState = OneTimeMediaState.OPENED_EXPIRED) else msg
            }
        }
        _conversations.value = _conversations.value.map { conv ->
            if (conv.lastMessage.id == messageId) {
                conv.copy(lastMessage = conv.lastMessage.copy(oneTimeState = OneTimeMediaState.OPENED_EXPIRED))
            } else conv
        }
    }

    // Open a one-time photo, which expires it
    fun openOneTimePhoto(convId: String, messageId: String) {
        // 1. Mark message as 'OPENED_EXPIRED' immediately in UI state
        markMessageAsExpiredLocally(messageId)

        // 2. Notify the other side over the socket
        localChatSocket.emitOneTimeExpired(messageId)

        // 3. Report the expiration to the server
        val serverUrl = preferences.value.currentServerUrl.trimEnd('/')
        // A blank server URL skips the report, but the local and socket steps above have already
        // run.
        if (serverUrl.isNotBlank()) {
            repositoryScope.launch {
                notifyOneTimePhotoOpened(serverUrl, messageId)
            }
        }
    }

    /**
     * The two syncs run in sequence: users first, then conversations.
     */
    suspend fun refreshUsers() {
        syncDiscoverUsers()
        syncConversations()
    }

    /**
     * Reruns the same full discover fetch, which replaces _allUsers rather than adding to it.
     */
    suspend fun loadMoreUsers() {
        syncDiscoverUsers()
    }

    // --- Filters Mutators ---
    fun setFilterState(filter: FilterState) {
        // Replaces the filter wholesale, and filteredUsers re-emits.
        _filterState.value = filter
    }

    fun resetFilters() {
        // Resets every filter to the FilterState defaults but keeps the current location.
        _filterState.value = FilterState(currentLocation = _filterState.value.currentLocation)
    }

    fun updateLocation(newLocation: String) {
        _filterState.value = _filterState.value.copy(currentLocation = newLocation)
    }

    // --- Preferences Mutators ---
    fun togglePhotoVisibility(enabled: Boolean) { _preferences.value = _preferences.value.copy(photoVisibility = enabled) }
    /**
     * These setters change only the in-memory preferences. Nothing here is written to
     * SharedPreferences, so after a new process these values start from the UserPreferences
     * defaults.
     */
    fun toggleOnlineStatusVisibility(enabled: Boolean) { _preferences.value = _preferences.value.copy(onlineStatusVisibility = enabled) }
    fun toggleLastActiveVisibility(enabled: Boolean) { _preferences.value = _preferences.value.copy(lastActiveVisibility = enabled) }
    fun toggleAppLock(enabled: Boolean) { _preferences.value = _preferences.value.copy(appLockEnabled = enabled) }
    fun toggleBiometric(enabled: Boolean) { _preferences.value = _preferences.value.copy(biometricUnlockEnabled = enabled) }
    fun setLockDelay(minutes: Int) { _preferences.value = _preferences.value.copy(lockDelayMinutes = minutes) }

    /**
     * Writes only the onboarding flag to disk, leaving the saved session keys as they are.
     */
    fun setOnboardingCompleted(completed: Boolean) {
        _preferences.value = _preferences.value.copy(isOnboardingCompleted = completed)
        sharedPrefs?.edit()?.putBoolean("is_onboarding_completed", completed)?.apply()
    }

    fun setLoggedIn(isLoggedIn: Boolean) {
        _preferences.value = _preferences.value.copy(isLoggedIn = isLoggedIn)
        // Only the flag is written. The saved user ID and name remain, and loadPersistedSession
        // restores them only while this flag is true.
        sharedPrefs?.edit()?.putBoolean("is_logged_in", isLoggedIn)?.apply()
    }

    fun setSubscriptionTier(tier: SubscriptionTier) { _preferences.value = _preferences.value.copy(subscriptionTier = tier) }
    fun setDisguisedAppName(name: String) { _preferences.value = _preferences.value.copy(disguisedAppName = name) }
    
    fun toggleMediaSavingByOthers(enabled: Boolean) { _preferences.value = _preferences.value.copy(allowMediaSavingByOthers = enabled) }
    fun toggleStealthMode(enabled: Boolean) { _preferences.value = _preferences.value.copy(stealthModeActive = enabled) }
    fun setMaxRadarDistance(distanceKm: Float) { _preferences.value = _preferences.value.copy(maxRadarDistanceKm = distanceKm) }

    fun setThemeMode(mode: ThemeMode) { _preferences.value = _preferences.value.copy(themeMode = mode) }
    fun toggleHaptic(enabled: Boolean) { _preferences.value = _preferences.value.copy(hapticFeedback = enabled) }
    /**
     * Rewrites the full saved session through savePersistedSession, which also stores the
     * onboarding flag as true.
     */
    fun updateAccountDetails(displayName: String, email: String) { 
        _preferences.value = _preferences.value.copy(displayName = displayName, email = email) 
        savePersistedSession(_preferences.value.isLoggedIn, _preferences.value.currentUserId, displayName, email, _preferences.value.currentServerUrl)
    }

    /**
     * Blocked users stay in _allUsers and are dropped by the first filter in filteredUsers.
     */
    fun blockUser(userId: String) {
        _allUsers.value = _allUsers.value.map { u ->
            if (u.id == userId) u.copy(isBlocked = true) else u
        }
    }

    /**
     * Clears the block flag, so the user can pass the filteredUsers chain again.
     */
    fun unblockUser(userId: String) {
        _allUsers.value = _allUsers.value.map { u ->
            if (u.id == userId) u.copy(isBlocked = false) else u
        }
    }

    /**
     * Hidden users are excluded by the same first filter as blocked ones.
     */
    fun hideUser(userId: String) {
        _allUsers.value = _allUsers.value.map { u ->
            if (u.id == userId) u.copy(isHidden = true) else u
        }
    }


    /**
     * GETs the discover list, maps each JSON object to a User with a default for every missing
     * field, and replaces _allUsers. It returns the count loaded, or 0 on an HTTP failure, a false
     * success flag or any exception.
     */
    private suspend fun fetchDiscoverUsers(serverUrl: String? = null, currentUserId: String? = null): Int = withContext(Dispatchers.IO) {
        val targetServerUrl = serverUrl ?: _preferences.value.currentServerUrl
        val targetUserId = currentUserId ?: _preferences.value.currentUserId

        val cleanServerUrl = targetServerUrl.trimEnd('/')
        Log.d("MockLeloRepository", "Syncing discover users from $cleanServerUrl for current user [$targetUserId]")
        // The finally block below clears this flag on every path, including exceptions.
        _isRefreshing.value = true
        try {
            // The user ID is URL-encoded, so IDs with spaces or reserved characters still form a
            // valid query.
            val url = "$cleanServerUrl/api/users?currentUserId=${URLEncoder.encode(targetUserId, "UTF-8")}"
            val request = Request.Builder()
                .url(url)
                .get()
                .build()

            httpClient.newCall(request).execute().use { response ->
                val bodyStr = response.body?.string() ?: ""
                // An empty or non-JSON body makes JSONObject throw. The catch below turns that
                // into 0.
                val jsonResponse = JSONObject(bodyStr)

                // Both a 2xx status and "success": true in the body are required.
                if (response.isSuccessful && jsonResponse.optBoolean("success", false)) {
                    val usersArray = jsonResponse.optJSONArray("users") ?: JSONArray()
                    val fetchedUsers = mutableListOf<User>()

                    for (i in 0 until usersArray.length()) {
                        val obj = usersArray.getJSONObject(i)
                        val id = obj.optString("id")
                        val name = obj.optString("displayName", "User")
                        val age = obj.optInt("age", 25)
                        val distance = obj.optDouble("distanceKm", 1.5)
                        val gender = obj.optString("gender", "Non-binary")
                        val seed = obj.optInt("avatarSeed", 101)
                        val locality = obj.optString("locality", "Nearby")
                        val headline = obj.optString("headline", "Active LELO member")
                        // A blank or missing photo URL becomes null.
                        val photoUrlStr = obj.optString("mockPhotoUrl", "").takeIf { it.isNotBlank() }
                        val activityStatusStr = obj.optString("activityStatus", "Online now")

                        // The checks run in order and the first match wins. "Active 30 min ago"
                        // maps to Active30MinAgo, and any unmatched text, including the default
                        // "Online now", maps to OnlineNow.
                        val activityStatus = when {
                            activityStatusStr.contains("30", ignoreCase = true) -> ActivityStatus.Active30MinAgo
                            activityStatusStr.contains("recent", ignoreCase = true) -> ActivityStatus.ActiveRecently
                            activityStatusStr.contains("today", ignoreCase = true) -> ActivityStatus.ActiveToday
                            activityStatusStr.contains("hidden", ignoreCase = true) -> ActivityStatus.Hidden
                            else -> ActivityStatus.OnlineNow
                        }

                        val interestsArray = obj.optJSONArray("interests")
                        val interests = mutableListOf<String>()
                        // A missing interests array gets the same default pair that
                        // handleIncomingRealMessage gives its placeholder users.
                        if (interestsArray == null) {
                            interests.addAll(listOf("Private Chat", "Connections"))
                        } else {
                            for (j in 0 until interestsArray.length()) {
                                interests.add(interestsArray.getString(j))
                            }
                        }

                        val daysSinceJoined = obj.optInt("daysSinceJoined", 1)

                        fetchedUsers.add(User(
                            id = id,
                            displayName = name,
                            age = age,
                            distanceKm = distance,
                            gender = gender,
                            interests = interests,
                            activityStatus = activityStatus,
                            daysSinceJoined = daysSinceJoined,
                            avatarSeed = seed,
                            mockPhotoUrl = photoUrlStr,
                            locality = locality,
                            headline = headline
                        ))
                    }

                    // The assignment emits once for the whole batch, so filteredUsers recomputes a
                    // single time.
                    _allUsers.value = fetchedUsers
                    Log.i("MockLeloRepository", "Loaded ${fetchedUsers.size} real users from SQLite into Discover feed.")
                    // This value is the result of withContext and is returned to
                    // syncDiscoverUsers.
                    fetchedUsers.size
                } else {
                    Log.w("MockLeloRepository", "Failed to load discover users: ${jsonResponse.optString("error")}")
                    0
                }
            }
        } catch (e: Exception) {
            Log.e("MockLeloRepository", "Exception in syncDiscoverUsers: ${e.message}")
            0
        } finally {
            _isRefreshing.value = false
        }
    }

    /**
     * GETs the history between the current user and otherUserId, maps each JSON message to a
     * Message, and stores the list under convId, "c_"+otherUserId and otherUserId.
     */
    private suspend fun fetchMessages(otherUserId: String, convId: String) {
        withContext(Dispatchers.IO) {
            val serverUrl = _preferences.value.currentServerUrl.trimEnd('/')
            val currentUserId = _preferences.value.currentUserId
            // A server URL and both user IDs are required; without them nothing is fetched and the
            // state is untouched.
            if (serverUrl.isBlank() || currentUserId.isBlank() || otherUserId.isBlank()) return@withContext

            try {
                val url = "$serverUrl/api/messages?user1=${URLEncoder.encode(currentUserId, "UTF-8")}&user2=${URLEncoder.encode(otherUserId, "UTF-8")}"
                val request = Request.Builder().url(url).get().build()
                httpClient.newCall(request).execute().use { response ->
                    val bodyStr = response.body?.string() ?: ""
                    val jsonResponse = JSONObject(bodyStr)
                    if (response.isSuccessful && jsonResponse.optBoolean("success", false)) {
                        val messagesArray = jsonResponse.optJSONArray("messages") ?: JSONArray()
                        val loadedMessages = mutableListOf<Message>()

                        for (j in 0 until messagesArray.length()) {
                            val mObj = messagesArray.getJSONObject(j)
                            // Accepts the camelCase key first, then the snake_case one, and falls
                            // back to an empty string.
                            val senderId = mObj.optString("senderId", mObj.optString("sender_id", ""))
                            // A message counts as ours when the sender matches our ID or our
                            // display name, ignoring case. handleIncomingRealMessage uses the same
                            // rule to drop echoes.
                            val isFromMe = senderId.equals(currentUserId, ignoreCase = true) ||
                                    senderId.equals(_preferences.value.displayName, ignoreCase = true)

                            val typeStr = mObj.optString("type", "TEXT")
                            val isOneTime: Boolean = mObj.optBoolean("isOneTime", mObj.optBoolean("is_one_time", false))
                            // Yields null when neither key is present or the value is JSON null,
                            // so text messages carry no duration.
                            val voiceDurVal: Int? = if (mObj.has("voiceDuration") && !mObj.isNull("voiceDuration")) mObj.optInt("voiceDuration") 
                            else if (mObj.has("voice_duration") && !mObj.isNull("voice_duration")) mObj.optInt("voice_duration") else null
                            val replyToMsgId: String? = if (mObj.has("replyToId") && !mObj.isNull("replyToId")) mObj.optString("replyToId") else null
                            val replyToTxtStr: String? = if (mObj.has("replyToText") && !mObj.isNull("replyToText")) mObj.optString("replyToText") else null
                            // A reply preview is built only when both the ID and the text are
                            // present. The second field is left as an empty string.
                            val reply = if (replyToMsgId != null && replyToTxtStr != null) {
                                ReplyPreview(replyToMsgId, "", replyToTxtStr)
                            } else null
                            // Same two-key lookup as voiceDuration: null when the key is absent or
                            // JSON null.
                            val mUrl: String? = if (mObj.has("mediaUrl") && !mObj.isNull("mediaUrl")) mObj.optString("mediaUrl") 
                            else if (mObj.has("media_url") && !mObj.isNull("media_url")) mObj.optString("media_url") else null
                            val allowSaveVal: Boolean = if (mObj.has("allowSave")) mObj.optBoolean("allowSave") 
                            else if (mObj.has("allow_save")) mObj.optBoolean("allow_save") else false
                            // Without a "status" key, the status comes from is_read: true gives
                            // READ, false or missing gives DELIVERED. Unknown strings also map to
                            // DELIVERED.
                            val deliveryStatusStr = mObj.optString("status", if (mObj.optBoolean("is_read", false)) "READ" else "DELIVERED")
                            val deliveryStatus = when (deliveryStatusStr) {
                                "SENT" -> MessageDeliveryStatus.SENT
                                "DELIVERED" -> MessageDeliveryStatus.DELIVERED
                                "READ" -> MessageDeliveryStatus.READ
                                else -> MessageDeliveryStatus.DELIVERED
                            }
                            val openStatusStr = mObj.optString("oneTimeState", "")
                            // An explicit state from the server wins. Otherwise a one-time message
                            // defaults to UNOPENED, and every other message gets null.
                            val oneTimeState = when (openStatusStr) {
                                "UNOPENED" -> OneTimeMediaState.UNOPENED
                                "OPENED_EXPIRED" -> OneTimeMediaState.OPENED_EXPIRED
                                else -> if (isOneTime) OneTimeMediaState.UNOPENED else null
                            }

                            loadedMessages.add(
                                Message(
                                    id = mObj.optString("id", UUID.randomUUID().toString()),
                                    senderId = senderId,
                                    text = mObj.optString("text", ""),
                                    timestamp = mObj.optString("timestamp", mObj.optString("created_at", "Just now")),
                                    isFromMe = isFromMe,
                                    messageType = when {
                                        // The one-time flag takes precedence over the type string,
                                        // so a one-time message is always ONE_TIME_PHOTO. Unknown
                                        // type strings fall back to TEXT.
                                        isOneTime -> MessageType.ONE_TIME_PHOTO
                                        typeStr == "TEXT" -> MessageType.TEXT
                                        typeStr == "PHOTO" -> MessageType.PHOTO
                                        typeStr == "VIDEO" -> MessageType.VIDEO
                                        typeStr == "VOICE" -> MessageType.VOICE
                                        typeStr == "CALL_AUDIO" -> MessageType.CALL_AUDIO
                                        typeStr == "CALL_VIDEO" -> MessageType.CALL_VIDEO
                                        typeStr == "MISSED_AUDIO_CALL" -> MessageType.MISSED_AUDIO_CALL
                                        typeStr == "MISSED_VIDEO_CALL" -> MessageType.MISSED_VIDEO_CALL
                                        typeStr == "ONE_TIME_PHOTO" -> MessageType.ONE_TIME_PHOTO
                                        else -> MessageType.TEXT
                                    },
                                    mediaUrl = mUrl,
                                    voiceDuration = voiceDurVal,
                                    allowSave = allowSaveVal,
                                    replyTo = reply,
                                    oneTimeState = oneTimeState,
                                    deliveryStatus = deliveryStatus
                                )
                            )
                        }

                        // An empty result leaves any existing local messages in place instead of
                        // clearing them.
                        if (loadedMessages.isNotEmpty()) {
                            val current = _messagesMap.value.toMutableMap()
                            current[convId] = loadedMessages
                            current["c_" + otherUserId] = loadedMessages
                            current[otherUserId] = loadedMessages
                            _messagesMap.value = current
                        }
                    }
                }
            } catch (e: Exception) {
                // Network and parse errors are logged, and the message map keeps its previous
                // contents.
                Log.e("MockLeloRepository", "Error syncing messages: ${e.message}")
            }
        }
    }
}
