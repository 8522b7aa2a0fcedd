/*
 * Builds the whole app UI. It collects the repository's state flows and keeps one remembered
 * ActiveScreen value that decides which screen is drawn inside a themed Scaffold with a bottom bar
 * and a snackbar host. Navigation only ever happens by assigning that value. The writers are
 * screen callbacks, the back handler, the login effect, the incoming-call dialog and the
 * notification collector, which gets the same state object. Every call first passes a
 * subscription-tier check, then a permission check: a denied check stores the call as a pending
 * action for the launcher result to run. Effects keyed on Unit collect socket call events and
 * notification taps for as long as this composable is in composition.
 */
package com.example.app

import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.example.MainActivity
import com.example.core.navigation.BottomBarDestination
import com.example.core.navigation.LeloBottomNavigation
import com.example.core.notification.LeloNotificationManager
import com.example.core.theme.LeloTheme
import com.example.data.models.ActivityStatus
import com.example.data.models.MessageType
import com.example.data.models.User
import com.example.data.repository.MockLeloRepository
import com.example.data.socket.IncomingCallEvent
import com.example.feature.auth.AuthFlowScreen
import com.example.feature.calls.AudioCallScreen
import com.example.feature.calls.CallRingtoneManager
import com.example.feature.calls.IncomingCallDialog
import com.example.feature.calls.VideoCallScreen
import com.example.feature.chat.ChatScreen
import com.example.feature.chat.LocalChatViewModel
import com.example.feature.chat.LocalLiveChatScreen
import com.example.feature.chat.OneTimeMediaViewerScreen
import com.example.feature.chat.formatDuration
import com.example.feature.discover.DiscoverScreen
import com.example.feature.inbox.InboxScreen
import com.example.feature.me.MeScreen
import com.example.feature.onboarding.OnboardingScreen
import com.example.feature.subscription.SubscriptionScreen
import kotlinx.coroutines.launch

/**
 * Takes no parameters. All data comes from MockLeloRepository flows, and all navigation state is
 * remembered here, so the app's screen state lasts only as long as this composable stays in
 * composition.
 */
@Composable
fun LeloApp() {
    // Preferences feed the first-screen choice, the theme, the subscription-tier checks, the
    // session effect and several screens, so any preference change recomposes this whole function.
    val preferences by MockLeloRepository.preferences.collectAsState()
    // The current filter is passed to Discover and is also the base that onUpdateLocation copies
    // when it changes the radius and city.
    val filterState by MockLeloRepository.filterState.collectAsState()
    // Shows an empty list until the flow first emits.
    val filteredUsers by MockLeloRepository.filteredUsers.collectAsState(initial = emptyList())
    // The State object itself is kept, not just its value, because NavigationEventCollector reads
    // it later. The delegated allUsers below reads this same state during composition.
    val allUsersState = MockLeloRepository.allUsers.collectAsState()
    val allUsers by allUsersState
    // Conversations supply the unread total, the inbox list and the lookup that finds a one-time
    // photo's parent chat.
    val conversations by MockLeloRepository.conversations.collectAsState()
    // A map from string keys to message lists, read by the chat branch through a chain of fallback
    // keys.
    val messagesMap by MockLeloRepository.messagesMap.collectAsState()
    // Refresh and paging flags go straight to Discover so it can show its own loading indicators.
    val isRefreshing by MockLeloRepository.isRefreshing.collectAsState()
    // Collected the same way as isRefreshing and passed only to Discover.
    val isLoadingMore by MockLeloRepository.isLoadingMore.collectAsState()

    // Remembered without a key, so one instance lasts for the life of this composition.
    val localChatViewModel = remember { LocalChatViewModel() }

    // Only the bottom bar changes this. It starts on DISCOVER and is remembered without a key, so
    // it keeps its value while other screens are shown.
    var currentTab by remember { mutableStateOf(BottomBarDestination.DISCOVER) }

    // Computed once, on first composition, from the preferences at that moment, because remember
    // has no key. Later preference changes do not recompute it; the login effect below and
    // explicit navigation move it instead.
    val activeScreenState = remember {
        // Typed as ActiveScreen so later assignments can hold any screen variant, including ones
        // that carry data such as a conversation or call room.
        mutableStateOf<ActiveScreen>(
            if (preferences.isLoggedIn) {
                ActiveScreen.MainTabs
            } else if (preferences.isOnboardingCompleted) {
                ActiveScreen.AuthFlow
            } else {
                ActiveScreen.Onboarding
            }
        )
    }
    // The delegate and activeScreenState are the same state. Writes made through either, including
    // those from the notification collector, recompose the screen switch below.
    var activeScreen by activeScreenState

    // Sync active screen if user login state changes dynamically
    LaunchedEffect(preferences.isLoggedIn) {
        // Only moves forward, out of onboarding or the auth screens. A change to logged out leaves
        // the current screen as it is.
        if (preferences.isLoggedIn && (activeScreen is ActiveScreen.Onboarding || activeScreen is ActiveScreen.AuthFlow || activeScreen is ActiveScreen.AuthPreview)) {
            // For example, while AuthFlow is showing, a login that flips isLoggedIn to true
            // relaunches this effect and moves the user to the tabs. A screen such as Chat is left
            // alone.
            activeScreen = ActiveScreen.MainTabs
        }
    }

    // A single host serves every message in the app. showSnackbar suspends until the message is
    // dismissed, which is why each call is started with scope.launch.
    val snackbarHostState = remember { SnackbarHostState() }
    // The scope is tied to this composition, so pending snackbars are cancelled if LeloApp leaves
    // composition.
    val scope = rememberCoroutineScope()

    // Captured at composition and used for permission checks and for cancelling call
    // notifications, including inside the long-running collectors.
    val context = LocalContext.current
    // Each holds a call to run once its permission result arrives, or null when nothing is
    // waiting.
    var pendingAudioCall by remember { mutableStateOf<(() -> Unit)?>(null) }
    // Held separately from the audio action, so an audio request and a video request waiting at
    // the same time do not overwrite each other.
    var pendingVideoCall by remember { mutableStateOf<(() -> Unit)?>(null) }

    // Asks for one permission, and the result arrives as a single Boolean. Pending actions are run
    // or dropped inside this callback.
    val audioPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            // If no action was stored, for example after a recreation cleared the remembered
            // state, a grant does nothing.
            pendingAudioCall?.invoke()
        } else {
            scope.launch {
                // On denial no call screen opens; the user only sees this message and stays where
                // they were.
                snackbarHostState.showSnackbar("Microphone permission is required for voice calls")
            }
        }
        // Cleared after either outcome, so a later grant cannot run an action from an earlier
        // request.
        pendingAudioCall = null
    }

    // Asks for several permissions in one system prompt, and the result arrives as a map from
    // permission name to whether it was granted.
    val videoPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val audioGranted = permissions[android.Manifest.permission.RECORD_AUDIO] ?: false
        // A permission missing from the result map counts as denied, so the call runs only when
        // both are present and true.
        val cameraGranted = permissions[android.Manifest.permission.CAMERA] ?: false
        // For example, granting the microphone but refusing the camera gives true and false here,
        // so the stored call is dropped and the snackbar below is shown.
        if (audioGranted && cameraGranted) {
            pendingVideoCall?.invoke()
        } else {
            scope.launch {
                snackbarHostState.showSnackbar("Camera and microphone permissions are required for video calls")
            }
        }
        // Same reset as the audio launcher: the stored video action is cleared after either
        // outcome.
        pendingVideoCall = null
    }

    // Runs the action right away when the microphone is allowed, otherwise asks for it first
    fun requestAudioCall(action: () -> Unit) {
        // Reads the current grant state each time instead of caching it, so a permission revoked
        // in system settings is noticed on the next call.
        val hasAudio = ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        if (hasAudio) {
            action()
        } else {
            // Only one pending action is held. A second request made before the permission result
            // replaces the first.
            pendingAudioCall = action
            // Opens the system prompt. The stored action runs later in the launcher callback, not
            // here.
            audioPermissionLauncher.launch(android.Manifest.permission.RECORD_AUDIO)
        }
    }

    // Runs the action right away when microphone and camera are allowed, otherwise asks for them first
    fun requestVideoCall(action: () -> Unit) {
        // Both permissions are read on every request, and either one missing sends the whole
        // request through the prompt.
        val hasAudio = ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        val hasCamera = ContextCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        // Only when both are already granted does the action run without a prompt.
        if (hasAudio && hasCamera) {
            action()
        } else {
            pendingVideoCall = action
            // Always asks for both permissions together, even when one of them is already granted.
            videoPermissionLauncher.launch(arrayOf(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA))
        }
    }

    // Null means no incoming call prompt is shown.
    val incomingCallEventState = remember { mutableStateOf<IncomingCallEvent?>(null) }
    // The collectors below write through incomingCallEventState directly. Any non-null value shows
    // IncomingCallDialog over the current screen.
    var incomingCallEvent by incomingCallEventState

    // All four collectors live as long as this composition, since the key never changes. Each one
    // runs in its own child coroutine so they collect in parallel.
    LaunchedEffect(Unit) {
        launch {
            // Given the MutableState itself rather than its current value, so the collector works
            // outside composition on the live prompt state.
            collectIncomingCalls(incomingCallEventState)
        }
        launch {
            // Gets the context and the prompt state, the same inputs the accepted-call handler
            // below uses to cancel the notification and clear the prompt.
            collectCallEndedNotification(context, incomingCallEventState)
        }
        launch {
            // The emitted value is ignored. Any accepted-call event stops the ringtone, cancels
            // the call notification and removes the prompt.
            MockLeloRepository.localChatSocket.callAccepted.collect { _ ->
                CallRingtoneManager.stopRingtone()
                LeloNotificationManager.cancelCallNotification(context)
                // Clearing the prompt here removes IncomingCallDialog on the next recomposition.
                incomingCallEvent = null
            }
        }
        launch {
            // Runs beside the other three collectors, so a rejection can arrive while incoming or
            // accepted events are still being handled.
            collectCallRejected(context, incomingCallEventState)
        }
    }

    // Collect notification clicks
    LaunchedEffect(Unit) {
        // Each event reads the current user and conversation state, because these delegated values
        // are read through their State objects.
        MainActivity.notificationEvents.collect(NavigationEventCollector(allUsersState, activeScreenState, incomingCallEventState))
    }

    // Derived State
    val blockedUsers = allUsers.filter { it.isBlocked }
    // Feeds the unread badge on the bottom bar.
    val totalUnread = conversations.sumOf { it.unreadCount }

    // Start the user session, or sync discover users when no user is set
    LaunchedEffect(preferences.isLoggedIn, preferences.currentUserId) {
        // A blank id, whether empty or only whitespace, means there is no user. Discover users are
        // synced instead of starting a session.
        if (preferences.currentUserId.isNotBlank()) {
            // Rerun whenever the login flag or user id changes. Changing only the name, email or
            // server URL does not restart the session from here.
            MockLeloRepository.initUserSession(
                userId = preferences.currentUserId,
                displayName = preferences.displayName,
                email = preferences.email,
                serverUrl = preferences.currentServerUrl
            )
        } else {
            // Reached when the user id is blank, for example after skipping login, so Discover
            // still gets users.
            MockLeloRepository.syncDiscoverUsers()
        }
    }

    // intercept physical Back button for deep screen navigation
    BackHandler(enabled = activeScreen !is ActiveScreen.MainTabs && activeScreen !is ActiveScreen.Onboarding) {
        // Leaving a call screen by back ends the call on the socket and stops every ringtone
        // before returning to that user's chat. Unlike onDismiss, this path posts no call summary
        // message.
        activeScreen = when (val current = activeScreen) {
            is ActiveScreen.Chat -> ActiveScreen.MainTabs
            is ActiveScreen.AudioCall -> {
                // Ends the call on the socket using the room and the other user's id, the same
                // pair that was used to start or accept it.
                MockLeloRepository.localChatSocket.endCall(current.roomId, current.user.id)
                // stopAll is used here rather than stopRingtone, so any ringing or dialing sound
                // is cut when leaving by back.
                CallRingtoneManager.stopAll()
                // The conversation returned for this user becomes the Chat screen's data, so back
                // from a call always lands in a chat with that person.
                ActiveScreen.Chat(MockLeloRepository.getOrCreateConversation(current.user))
            }
            is ActiveScreen.VideoCall -> {
                MockLeloRepository.localChatSocket.endCall(current.roomId, current.user.id)
                CallRingtoneManager.stopAll()
                // Same back handling as the audio call. Both call types return to the other
                // participant's chat.
                ActiveScreen.Chat(MockLeloRepository.getOrCreateConversation(current.user))
            }
            is ActiveScreen.OneTimeMedia -> {
                // Return back to standard chat
                val parentConv = conversations.find { it.id == current.conversationId }
                // The parent conversation may no longer be in the list. In that case back falls
                // through to the main tabs.
                if (parentConv != null) ActiveScreen.Chat(parentConv) else ActiveScreen.MainTabs
            }
            is ActiveScreen.LocalLiveChat -> ActiveScreen.MainTabs
            is ActiveScreen.AuthPreview -> ActiveScreen.MainTabs
            is ActiveScreen.AuthFlow -> ActiveScreen.MainTabs
            is ActiveScreen.SubscriptionPlans -> ActiveScreen.MainTabs
            is ActiveScreen.MainTabs -> ActiveScreen.MainTabs
            is ActiveScreen.Onboarding -> ActiveScreen.MainTabs
        }
    }

    // The theme follows preferences.themeMode, so a change saved from the Me tab restyles the
    // whole app on the next recomposition.
    LeloTheme(mode = preferences.themeMode) {
        // Zero content insets, so the Scaffold adds no system-bar padding around the screens.
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            bottomBar = {
                LeloBottomNavigation(
                    activeTab = currentTab.route,
                    unreadMessageCount = totalUnread,
                    onTabSelected = { dest ->
                        currentTab = dest
                        activeScreen = ActiveScreen.MainTabs
                    },
                    isVisible = (activeScreen is ActiveScreen.MainTabs)
                )
            },
            snackbarHost = { SnackbarHost(snackbarHostState) },
            contentWindowInsets = WindowInsets(0.dp)
        ) { innerPadding ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
                contentAlignment = Alignment.TopStart
            ) {
                // Binding the screen to current keeps the smart-cast value fixed for this branch,
                // so callbacks read the user, room or conversation it was created with.
                when (val current = activeScreen) {
                    is ActiveScreen.Onboarding -> {
                        // Finishing onboarding records it in the repository before moving to
                        // login. On a later launch with no login, the first screen is then
                        // AuthFlow.
                        OnboardingScreen(
                            onComplete = {
                                MockLeloRepository.setOnboardingCompleted(true)
                                activeScreen = ActiveScreen.AuthFlow
                            }
                        )
                    }
                    is ActiveScreen.AuthFlow -> {
                        // Login starts the session right away with the values from the form, then
                        // opens the tabs. Skip opens the tabs with no session.
                        AuthFlowScreen(
                            onLoginSuccess = { name, userId, email, serverUrl ->
                                MockLeloRepository.initUserSession(userId, name, email, serverUrl)
                                activeScreen = ActiveScreen.MainTabs
                                scope.launch {
                                    // The welcome text uses the name returned by the login form.
                                    snackbarHostState.showSnackbar("Welcome, $name!")
                                }
                            },
                            onSkip = {
                                activeScreen = ActiveScreen.MainTabs
                            }
                        )
                    }
                    is ActiveScreen.AuthPreview -> {
                        // Reached from the Me tab's public profile action. It has the same
                        // callbacks as AuthFlow, and only the back handling in BackHandler treats
                        // them alike too.
                        AuthFlowScreen(
                            onLoginSuccess = { name, userId, email, serverUrl ->
                                MockLeloRepository.initUserSession(userId, name, email, serverUrl)
                                activeScreen = ActiveScreen.MainTabs
                                scope.launch {
                                    // Same welcome message as the AuthFlow branch.
                                    snackbarHostState.showSnackbar("Welcome, $name!")
                                }
                            },
                            onSkip = {
                                activeScreen = ActiveScreen.MainTabs
                            }
                        )
                    }
                    is ActiveScreen.MainTabs -> {
                        // currentTab outlives visits to other screens, so returning to the tabs
                        // restores the last tab used.
                        when (currentTab) {
                            // Discover shows the repository's filtered list. Block, hide, filter
                            // and location changes all go to the repository, and the list updates
                            // when it emits again.
                            BottomBarDestination.DISCOVER -> {
                                // Every Discover action either changes repository state or opens
                                // another screen. Filtering itself happens in the repository, not
                                // here.
                                DiscoverScreen(
                                    users = filteredUsers,
                                    preferences = preferences,
                                    filterState = filterState,
                                    isRefreshing = isRefreshing,
                                    isLoadingMore = isLoadingMore,
                                    onToggleFilterVisibility = {
                                        scope.launch { snackbarHostState.showSnackbar("Filters updated") }
                                    },
                                    onRefresh = {
                                        scope.launch { refreshUsersAndNotify(snackbarHostState) }
                                    },
                                    onFilterStateChanged = { MockLeloRepository.setFilterState(it) },
                                    onResetFilters = { MockLeloRepository.resetFilters() },
                                    onUpdateLocation = { city, radius ->
                                        MockLeloRepository.updateLocation(city)
                                        MockLeloRepository.setFilterState(
                                            filterState.copy(
                                                maxDistanceKm = radius,
                                                currentLocation = city
                                            )
                                        )
                                    },
                                    onBlockUser = { userId ->
                                        MockLeloRepository.blockUser(userId)
                                        scope.launch { snackbarHostState.showSnackbar("User blocked") }
                                    },
                                    onHideUser = { userId ->
                                        MockLeloRepository.hideUser(userId)
                                        scope.launch { snackbarHostState.showSnackbar("User hidden from Discover") }
                                    },
                                    onOpenChat = { user ->
                                        val conv = MockLeloRepository.getOrCreateConversation(user)
                                        activeScreen = ActiveScreen.Chat(conv)
                                    },
                                    onCallAudio = { user ->
                                        if (!preferences.subscriptionTier.canAudioCall) {
                                            // The plan check comes before the permission check.
                                            // Without the right tier, no permission is ever
                                            // requested.
                                            activeScreen = ActiveScreen.SubscriptionPlans
                                            // Because the plan check fails first, the user goes to
                                            // the plans screen and no permission prompt is shown.
                                            scope.launch { snackbarHostState.showSnackbar("Upgrade your plan to make voice calls") }
                                        } else {
                                            // The room id is "call_" plus the current milliseconds
                                            // plus a random three-digit number from 100 to 999,
                                            // both ends included. The action is held until the
                                            // permission result arrives if it cannot run now.
                                            val callAction = {
                                                val callRoom = "call_" + System.currentTimeMillis() + "_" + (100..999).random()
                                                activeScreen = ActiveScreen.AudioCall(user, callRoom, isIncoming = false)
                                            }
                                            // Same check as requestAudioCall: the action runs now,
                                            // or is stored in pendingAudioCall until the launcher
                                            // result.
                                            val hasRecordAudio = ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                                            // Behaves the same as requestAudioCall, written inline
                                            // here.
                                            if (hasRecordAudio) {
                                                // With the permission already granted, the call
                                                // screen opens right away with a new room id.
                                                callAction()
                                            } else {
                                                // The room id is built inside the lambda, so a call
                                                // that waits for the prompt gets its timestamp when
                                                // the permission is granted, not when the button is
                                                // tapped.
                                                pendingAudioCall = callAction
                                                // The prompt result goes to audioPermissionLauncher,
                                                // which runs and then clears this stored action.
                                                audioPermissionLauncher.launch(android.Manifest.permission.RECORD_AUDIO)
                                            }
                                        }
                                    },
                                    onCallVideo = { user ->
                                        if (!preferences.subscriptionTier.canVideoCall) {
                                            // Without the video tier the user is sent to the plans
                                            // screen before any permission check.
                                            activeScreen = ActiveScreen.SubscriptionPlans
                                            // The snackbar is shown over the plans screen the user
                                            // was just sent to.
                                            scope.launch { snackbarHostState.showSnackbar("Upgrade your plan to make video calls") }
                                        } else {
                                            // Video room ids differ from audio ones only by the
                                            // "call_video_" prefix. For example, a timestamp of
                                            // 1000 and a draw of 437 give "call_video_1000_437".
                                            val callAction = {
                                                val callRoom = "call_video_" + System.currentTimeMillis() + "_" + (100..999).random()
                                                activeScreen = ActiveScreen.VideoCall(user, callRoom, isIncoming = false)
                                            }
                                            // The video call needs both the microphone and the
                                            // camera. If either is missing, both are requested
                                            // together.
                                            val hasRecordAudio = ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                                            // Camera state is read here, beside the microphone,
                                            // for the combined check.
                                            val hasCamera = ContextCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                                            if (hasRecordAudio && hasCamera) {
                                                // Runs only when both permissions are already
                                                // granted.
                                                callAction()
                                            } else {
                                                // Replaces any earlier pending video action still
                                                // waiting on a prompt.
                                                pendingVideoCall = callAction
                                                // The result goes to videoPermissionLauncher, which
                                                // needs both entries true before it runs this
                                                // action.
                                                videoPermissionLauncher.launch(arrayOf(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA))
                                            }
                                        }
                                    }
                                )
                            }
                            // The inbox list comes from the conversations flow, so it updates once
                            // the sync below changes repository state.
                            BottomBarDestination.INBOX -> {
                                // Runs each time the inbox branch enters composition, so the inbox
                                // reloads whenever this tab is shown.
                                LaunchedEffect(Unit) {
                                    // Keyed on Unit inside this branch, so switching to another
                                    // tab and back starts a new sync.
                                    syncConversations()
                                }
                                // Opening a conversation passes the inbox's own object to Chat,
                                // which then holds that object and does not follow later list
                                // updates.
                                InboxScreen(
                                    conversations = conversations,
                                    preferences = preferences,
                                    onOpenChat = { conv ->
                                        activeScreen = ActiveScreen.Chat(conv)
                                    }
                                )
                            }
                            // The Me tab can open other screens and changes repository settings.
                            BottomBarDestination.ME -> {
                                // onUpdatePreferences receives a whole preferences object. Photo
                                // visibility is pushed on every update, while each other field is
                                // pushed only when it differs from the current value.
                                MeScreen(
                                    preferences = preferences,
                                    blockedUsers = blockedUsers,
                                    onUpdatePreferences = { changed ->
                                        // Only push the settings that differ from the current preferences
                                        MockLeloRepository.togglePhotoVisibility(changed.photoVisibility)
                                        if (changed.themeMode != preferences.themeMode) {
                                            // Each field is compared with the current preferences,
                                            // and only changed ones are pushed.
                                            MockLeloRepository.setThemeMode(changed.themeMode)
                                        }
                                        if (changed.onlineStatusVisibility != preferences.onlineStatusVisibility) {
                                            // Online-status and last-active visibility are
                                            // separate settings, each with its own repository
                                            // call.
                                            MockLeloRepository.toggleOnlineStatusVisibility(changed.onlineStatusVisibility)
                                        }
                                        if (changed.lastActiveVisibility != preferences.lastActiveVisibility) {
                                            MockLeloRepository.toggleLastActiveVisibility(changed.lastActiveVisibility)
                                        }
                                        if (changed.appLockEnabled != preferences.appLockEnabled) {
                                            // App lock and biometric unlock are compared and sent
                                            // separately, so turning on one does not change the
                                            // other here.
                                            MockLeloRepository.toggleAppLock(changed.appLockEnabled)
                                        }
                                        if (changed.biometricUnlockEnabled != preferences.biometricUnlockEnabled) {
                                            MockLeloRepository.toggleBiometric(changed.biometricUnlockEnabled)
                                        }
                                        if (changed.displayName != preferences.displayName || changed.email != preferences.email) {
                                            // Name and email are sent together whenever either one
                                            // changes.
                                            MockLeloRepository.updateAccountDetails(changed.displayName, changed.email)
                                        }
                                        if (changed.disguisedAppName != preferences.disguisedAppName) {
                                            // The disguised name is sent only when it differs.
                                            MockLeloRepository.setDisguisedAppName(changed.disguisedAppName)
                                        }
                                        if (changed.allowMediaSavingByOthers != preferences.allowMediaSavingByOthers) {
                                            // Only this setting is sent for media saving. Later
                                            // voice notes read
                                            // preferences.allowMediaSavingByOthers when they are
                                            // sent.
                                            MockLeloRepository.toggleMediaSavingByOthers(changed.allowMediaSavingByOthers)
                                        }
                                        if (changed.stealthModeActive != preferences.stealthModeActive) {
                                            // Stealth mode is the last field compared. A field
                                            // that is not listed here is never pushed from this
                                            // screen.
                                            MockLeloRepository.toggleStealthMode(changed.stealthModeActive)
                                        }
                                    },
                                    onUnblockUser = { userId ->
                                        MockLeloRepository.unblockUser(userId)
                                        scope.launch { snackbarHostState.showSnackbar("User unblocked") }
                                    },
                                    onViewPublicProfile = {
                                        activeScreen = ActiveScreen.AuthPreview
                                    },
                                    onOpenOnboarding = {
                                        activeScreen = ActiveScreen.Onboarding
                                    },
                                    onOpenSubscriptions = {
                                        activeScreen = ActiveScreen.SubscriptionPlans
                                    },
                                    onOpenLocalLiveChat = {
                                        activeScreen = ActiveScreen.LocalLiveChat
                                    }
                                )
                            }
                        }
                    }
                    is ActiveScreen.Chat -> {
                        // The conversation object is the one saved in ActiveScreen.Chat. Its
                        // fields stay as they were when the chat opened, while messages come live
                        // from messagesMap.
                        val conv = current.conversation
                        // Messages are looked up under the conversation id first, then "c_" plus
                        // the participant id, then the bare participant id. The first key present
                        // wins, and an empty list shows when none match.
                        val userMessages = messagesMap[conv.id] ?: messagesMap["c_" + conv.participant.id] ?: messagesMap[conv.participant.id] ?: emptyList()

                        // Mark the conversation as read when it opens
                        LaunchedEffect(conv.id) {
                            // Keyed on the conversation id, so it runs again whenever a different
                            // conversation is opened.
                            MockLeloRepository.markConversationAsRead(conv.id)
                            // Runs after marking as read, inside the same effect, so both happen
                            // once per conversation id opened.
                            syncMessages(conv)
                        }

                        // Every send goes through the repository with this conversation's id. The
                        // new message then arrives through messagesMap.
                        ChatScreen(
                            conversation = conv,
                            messages = userMessages,
                            preferences = preferences,
                            onBack = {
                                activeScreen = ActiveScreen.MainTabs
                            },
                            onNavigateAudioCall = {
                                if (!preferences.subscriptionTier.canAudioCall) {
                                    // The tier check matches the Discover version: no permission
                                    // prompt is shown without the audio tier.
                                    activeScreen = ActiveScreen.SubscriptionPlans
                                    // Same upgrade message as the Discover audio path.
                                    scope.launch { snackbarHostState.showSnackbar("Upgrade your plan to make voice calls") }
                                } else {
                                    // Same room id format as the discover screen's call.
                                    // requestAudioCall decides whether the action runs now or
                                    // after the permission prompt.
                                    val callAction = {
                                        val callRoom = "call_" + System.currentTimeMillis() + "_" + (100..999).random()
                                        activeScreen = ActiveScreen.AudioCall(conv.participant, callRoom, isIncoming = false)
                                    }
                                    // requestAudioCall either runs callAction now or stores it in
                                    // pendingAudioCall for the launcher result.
                                    requestAudioCall(callAction)
                                }
                            },
                            onNavigateVideoCall = {
                                if (!preferences.subscriptionTier.canVideoCall) {
                                    // The video tier is checked separately from audio, so a plan
                                    // may allow one call type but not the other.
                                    activeScreen = ActiveScreen.SubscriptionPlans
                                    scope.launch { snackbarHostState.showSnackbar("Upgrade your plan to make video calls") }
                                } else {
                                    // Captures conv.participant, so the call goes to the chat's
                                    // other user even if the action waits for a prompt.
                                    val callAction = {
                                        val callRoom = "call_video_" + System.currentTimeMillis() + "_" + (100..999).random()
                                        activeScreen = ActiveScreen.VideoCall(conv.participant, callRoom, isIncoming = false)
                                    }
                                    // Both permissions go through one helper, which starts the
                                    // call once both are granted.
                                    requestVideoCall(callAction)
                                }
                            },
                            onSendMessage = { text, replyPreview ->
                                MockLeloRepository.sendMessage(
                                    convId = conv.id,
                                    text = text,
                                    replyTo = replyPreview,
                                    type = MessageType.TEXT
                                )
                            },
                            onSendMedia = { type, oneTime, mediaUrl, allowSave ->
                                MockLeloRepository.sendMessage(
                                    convId = conv.id,
                                    text = if (oneTime) "Sent a confidential one-time photo" else if (type == MessageType.VIDEO) "Video clip" else "Photo attachment",
                                    type = type,
                                    isOneTime = oneTime,
                                    mediaUrl = mediaUrl,
                                    allowRecipientToSave = allowSave
                                )
                            },
                            onSendVoiceNote = { audioPath, durationSec ->
                                MockLeloRepository.sendMessage(
                                    convId = conv.id,
                                    text = "Voice note (${formatDuration(durationSec)})",
                                    type = MessageType.VOICE,
                                    mediaUrl = audioPath,
                                    voiceDuration = durationSec,
                                    allowRecipientToSave = preferences.allowMediaSavingByOthers
                                )
                            },
                            onOpenOneTimeImage = { message ->
                                activeScreen = ActiveScreen.OneTimeMedia(conv.id, message)
                            },
                            onBlockCurrentUser = {
                                MockLeloRepository.blockUser(conv.participant.id)
                                activeScreen = ActiveScreen.MainTabs
                                scope.launch { snackbarHostState.showSnackbar("User blocked") }
                            }
                        )
                    }
                    is ActiveScreen.AudioCall -> {
                        // onDismiss receives the call length in seconds. Both outcomes end on the
                        // caller's chat, and the summary rule below applies only when this device
                        // placed the call.
                        AudioCallScreen(
                            user = current.user,
                            roomId = current.roomId,
                            isIncoming = current.isIncoming,
                            onDismiss = { durationSec ->
                                val conv = MockLeloRepository.getOrCreateConversation(current.user)
                                // Generate text call summary in chat for outgoing calls
                                if (!current.isIncoming) {
                                    // A summary is posted only for outgoing calls. For example,
                                    // 125 seconds gives "Voice call • 2:05", and zero gives a
                                    // missed-call entry.
                                    val summary = if (durationSec > 0) {
                                        "Voice call \u2022 " + formatDuration(durationSec)
                                    } else {
                                        "Missed voice call"
                                    }

                                    // The message type follows the same rule as the text: a
                                    // positive duration is a completed call, and zero is a missed
                                    // call.
                                    MockLeloRepository.sendMessage(
                                        convId = conv.id,
                                        text = summary,
                                        type = if (durationSec > 0) MessageType.CALL_AUDIO else MessageType.MISSED_AUDIO_CALL
                                    )
                                }
                                activeScreen = ActiveScreen.Chat(conv)
                            }
                        )
                    }
                    is ActiveScreen.VideoCall -> {
                        // Mirrors the audio call screen, with video message types and text.
                        VideoCallScreen(
                            user = current.user,
                            roomId = current.roomId,
                            isIncoming = current.isIncoming,
                            onDismiss = { durationSec ->
                                val conv = MockLeloRepository.getOrCreateConversation(current.user)
                                // Generate text call summary in chat for outgoing calls
                                if (!current.isIncoming) {
                                    // Same rule as the voice summary. For example, 61 seconds
                                    // gives "Video call • 1:01".
                                    val summary = if (durationSec > 0) {
                                        "Video call \u2022 " + formatDuration(durationSec)
                                    } else {
                                        "Missed video call"
                                    }

                                    // Sent to the conversation returned by
                                    // getOrCreateConversation, the same one the chat then opens.
                                    MockLeloRepository.sendMessage(
                                        convId = conv.id,
                                        text = summary,
                                        type = if (durationSec > 0) MessageType.CALL_VIDEO else MessageType.MISSED_VIDEO_CALL
                                    )
                                }
                                activeScreen = ActiveScreen.Chat(conv)
                            }
                        )
                    }
                    is ActiveScreen.OneTimeMedia -> {
                        // The sender's id is passed where a name is expected. Dismissing marks the
                        // photo opened in the repository before the screen leaves.
                        OneTimeMediaViewerScreen(
                            senderName = current.message.senderId,
                            message = current.message,
                            onDismiss = {
                                MockLeloRepository.openOneTimePhoto(current.conversationId, current.message.id)
                                // Return to the parent chat if it still exists
                                val conv = conversations.find { c -> c.id == current.conversationId }
                                activeScreen = if (conv != null) ActiveScreen.Chat(conv) else ActiveScreen.MainTabs
                            }
                        )
                    }
                    is ActiveScreen.LocalLiveChat -> {
                        // The view model is remembered at the top of LeloApp, so its state
                        // survives leaving and reopening this screen.
                        val localChatState by localChatViewModel.uiState.collectAsState()
                        // Every callback goes straight to the long-lived view model, and this
                        // composable only passes its ui state to the screen.
                        LocalLiveChatScreen(
                            uiState = localChatState,
                            onBack = { activeScreen = ActiveScreen.MainTabs },
                            onServerUrlChange = { localChatViewModel.updateServerUrl(it) },
                            onUserIdChange = { localChatViewModel.updateUserId(it) },
                            onUserNameChange = { localChatViewModel.updateDisplayName(it) },
                            onRoomIdChange = { localChatViewModel.updateRoomId(it) },
                            onPresetSelect = { localChatViewModel.selectPreset(it) },
                            onConnect = { localChatViewModel.connect() },
                            onDisconnect = { localChatViewModel.disconnect() },
                            onCheckHealth = { localChatViewModel.checkServerHealth() },
                            onMessageInputChange = { localChatViewModel.updateInputText(it) },
                            onSendMessage = { localChatViewModel.sendMessage() },
                            onClearMessages = { localChatViewModel.clearMessages() }
                        )
                    }
                    is ActiveScreen.SubscriptionPlans -> {
                        // Choosing a plan updates the tier but stays on this screen. Later call
                        // checks read the new tier from preferences.
                        SubscriptionScreen(
                            preferences = preferences,
                            onSubscribePlan = { tier ->
                                MockLeloRepository.setSubscriptionTier(tier)
                                scope.launch {
                                    // The tier is shown using its string form.
                                    snackbarHostState.showSnackbar("Subscription updated to $tier")
                                }
                            },
                            onBack = {
                                activeScreen = ActiveScreen.MainTabs
                            }
                        )
                    }
                }
            }

            // Overlay incoming call prompt on top of the screen
            incomingCallEvent?.let { event ->
                IncomingCallDialog(
                    event = event,
                    onAccept = {
                        CallRingtoneManager.stopAll()
                        LeloNotificationManager.cancelCallNotification(context)
                        val callerUser = allUsers.find { it.id == event.callerId || it.displayName.equals(event.callerName, ignoreCase = true) } ?: User(
                            id = event.callerId,
                            displayName = event.callerName,
                            age = 24,
                            distanceKm = 0.5,
                            gender = "User",
                            interests = listOf("Voice"),
                            activityStatus = ActivityStatus.OnlineNow,
                            daysSinceJoined = 1,
                            avatarSeed = event.callerName.hashCode(),
                            locality = "Nearby",
                            headline = "LELO Member"
                        )
                        val performAccept = {
                            incomingCallEvent = null
                            MockLeloRepository.localChatSocket.acceptCall(event.callerId, event.roomId)
                            if (event.callType == "video") {
                                // isIncoming is true here, so the call screen's dismiss posts no
                                // summary message.
                                activeScreen = ActiveScreen.VideoCall(callerUser, event.roomId, isIncoming = true)
                            } else {
                                // callerUser is the first known user whose id matches, or whose
                                // display name matches ignoring case. If none match, it is a User
                                // built from the event's id and name with fixed profile values.
                                activeScreen = ActiveScreen.AudioCall(callerUser, event.roomId, isIncoming = true)
                            }
                        }
                        if (event.callType == "video") {
                            // The ringtone is already stopped and the notification cancelled, but
                            // the prompt only clears inside performAccept. If the permission is
                            // refused, the dialog stays up and the call can still be accepted or
                            // rejected.
                            requestVideoCall(performAccept)
                        } else {
                            // Voice calls ask only for the microphone. A refusal leaves the prompt
                            // up, just as in the video case.
                            requestAudioCall(performAccept)
                        }
                    },
                    onReject = {
                        CallRingtoneManager.stopAll()
                        LeloNotificationManager.cancelCallNotification(context)
                        incomingCallEvent = null
                        MockLeloRepository.localChatSocket.rejectCall(event.callerId,
                            "declined")
                    }
                )
            }
        }
    }
}
