/*
 * Renders a one-to-one chat: a header with the participant, call buttons and a block menu, a lazy
 * list of message bubbles, a reply strip, and an input row that switches between text entry and
 * voice-note recording. ChatScreen keeps all short-lived UI state in remembered Compose state and
 * reports sends, calls and blocking upward through its callbacks. Activity-result launchers carry
 * photo picking, camera capture and permission answers back into that state. Media and voice-note
 * uploads run in the screen's coroutine scope, so they are cancelled when the screen leaves
 * composition. Each row goes through ChatMessageItem, which hands voice notes to VoiceBubble and
 * photos or videos to MediaViewerDialog, whose save button enqueues a system download through
 * saveMedia.
 */
package com.example.feature.chat

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.net.Uri
import android.os.Environment
import android.util.Log
import android.widget.Toast
import android.widget.VideoView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.MissedVideoCall
import androidx.compose.material.icons.filled.PhoneMissed
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import com.example.core.components.AbstractAvatar
import com.example.core.notification.LeloNotificationManager
import com.example.core.theme.LeloBorder
import com.example.core.theme.LeloError
import com.example.core.theme.LeloPrimary
import com.example.core.theme.LeloSecondary
import com.example.data.models.Conversation
import com.example.data.models.Message
import com.example.data.models.MessageDeliveryStatus
import com.example.data.models.MessageType
import com.example.data.models.OneTimeMediaState
import com.example.data.models.ReplyPreview
import com.example.data.models.UserPreferences
import com.example.data.repository.MockLeloRepository
import com.example.data.service.LeloBackgroundService
import com.example.feature.permissions.PermissionEducationDialog
import com.example.feature.permissions.PermissionType

/** 65 seconds gives "1:05". */
internal fun formatDuration(seconds: Int): String =
    "${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}"

/**
 * Messages and preferences come in, and every send, navigation or block goes out through a
 * callback. Only drafts, dialogs, recording and upload progress live here. The photo and video
 * paths below call onSendMedia with the type, the one-time flag, the uploaded URL and the
 * allow-save flag, in that order.
 */
@Composable
fun ChatScreen(
    conversation: Conversation,
    messages: List<Message>,
    preferences: UserPreferences,
    onBack: () -> Unit,
    onNavigateAudioCall: () -> Unit,
    onNavigateVideoCall: () -> Unit,
    onSendMessage: (String, ReplyPreview?) -> Unit,
    onSendMedia: (MessageType, Boolean, String, Boolean) -> Unit,
    onSendVoiceNote: (String, Int) -> Unit,
    onOpenOneTimeImage: (Message) -> Unit,
    onBlockCurrentUser: () -> Unit
) {
    val context = LocalContext.current
    // This scope is tied to this composition, so uploads and voice-note sends started from it are
    // cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val participant = conversation.participant

    var inputText by remember { mutableStateOf("") }
    // A bubble's reply action sets this, and it shows as the strip above the input. It is passed
    // with the next text send and cleared after it.
    var replyTo by remember { mutableStateOf<ReplyPreview?>(null) }
    var showMenu by remember { mutableStateOf(false) }
    // When non-null, MediaViewerDialog opens for that message; closing the dialog sets this back
    // to null.
    var viewerMessage by remember { mutableStateOf<Message?>(null) }
    // When non-null, the permission education dialog is shown, and its grant button picks the
    // camera or microphone launcher from this value.
    var pendingPermission by remember { mutableStateOf<PermissionType?>(null) }

    // Attach dialog state
    var showAttach by remember { mutableStateOf(false) }
    // While true, the attach dialog can't be dismissed and its pick buttons give way to an
    // uploading label. The upload helpers reset it through updateUploading.
    var isUploading by remember { mutableStateOf(false) }
    // Seeded once from preferences.allowMediaSavingByOthers. The remember has no key, so later
    // preference changes do not reset a choice made in the dialog.
    var allowSaving by remember { mutableStateOf(preferences.allowMediaSavingByOthers) }
    // Kept as a MutableState object rather than delegated, because uploadPhoto receives the state
    // holder itself instead of a snapshot of its value.
    val pendingIsOneTime = remember { mutableStateOf(false) }
    // Tells the shared GetContent callback whether the picked URI is a video or a photo. It is set
    // just before each launch.
    var pickingVideo by remember { mutableStateOf(false) }

    // Voice note state
    val recorder = remember { AudioRecorder(context) }
    var isRecording by remember { mutableStateOf(false) }
    // Wall-clock start time. The elapsed seconds are derived from it rather than counted per tick,
    // so a late tick doesn't make the count drift.
    var recordStartMs by remember { mutableLongStateOf(0L) }
    var recordSeconds by remember { mutableIntStateOf(0) }
    // Set when Stop is pressed. While it is non-null and not recording, the input row shows the
    // send-voice button instead of the text field.
    var recordedFile by remember { mutableStateOf<File?>(null) }

    // While this chat is shown, the background service skips notifications from this user,
    // and the one already posted for them is cleared.
    DisposableEffect(participant.id) {
        LeloBackgroundService.currentActiveChatUserId = participant.id
        LeloNotificationManager.cancelMessageNotification(context, participant.id)
        // Clearing the active user on dispose lets notifications for this participant resume.
        // Because the effect is keyed on participant.id, switching chats runs this dispose before
        // the new id is set.
        onDispose {
            LeloBackgroundService.currentActiveChatUserId = null
            recorder.cancelRecording()
        }
    }

    // The latest typing event from the participant decides the indicator.
    val socket = MockLeloRepository.localChatSocket
    // Keyed on the participant, so a new chat starts with the indicator off instead of inheriting
    // the previous participant's value.
    var participantTyping by remember(participant.id) { mutableStateOf(false) }
    LaunchedEffect(participant.id) {
        // Events from other senders are ignored. The collection is cancelled when the key changes
        // or the screen leaves composition.
        socket.typingEvents.collect { if (it.senderId == participant.id) participantTyping = it.isTyping }
    }

    // Keyed on the count only, so an added message triggers the scroll but a change to an existing
    // message, such as its delivery status, does not.
    LaunchedEffect(messages.size) {
        scrollToLastMessage(LocalChatUiState(messages = messages), listState)
    }

    // Restarted whenever isRecording flips; when it turns false, the new run skips the loop, so
    // ticking stops.
    LaunchedEffect(isRecording) {
        while (isRecording) {
            delay(1000)
            // For example, a start at 10,000 ms and a tick at 13,400 ms give 3,400 / 1000 = 3
            // seconds.
            recordSeconds = ((System.currentTimeMillis() - recordStartMs) / 1000).toInt()
        }
    }

    // Shared by the gallery and camera paths. The upload helper gets the current allowSaving and
    // one-time state, and reports back through onDismiss and updateUploading.
    fun sendPhoto(uri: Uri) {
        isUploading = true
        scope.launch {
            uploadPhoto(
                context = context,
                uri = uri,
                onSendPhoto = { oneTime, url, allowSave -> onSendMedia(MessageType.PHOTO, oneTime, url, allowSave) },
                allowMediaSaving = allowSaving,
                onDismiss = { showAttach = false },
                updateUploading = { isUploading = it },
                pendingIsOneTime = pendingIsOneTime
            )
        }
    }

    // One launcher serves both photo and video picks. The MIME filter is passed at launch, and
    // pickingVideo decides which upload runs.
    val mediaPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        if (pickingVideo) {
            isUploading = true
            scope.launch {
                // Videos are always sent with the one-time flag false, matching the Video button
                // being disabled while one-time is on.
                uploadVideo(
                    context = context,
                    uri = uri,
                    onSendVideo = { url, allowSave -> onSendMedia(MessageType.VIDEO, false, url, allowSave) },
                    allowMediaSaving = allowSaving,
                    onDismiss = { showAttach = false },
                    updateUploading = { isUploading = it }
                )
            }
        } else {
            sendPhoto(uri)
        }
    }

    // TakePicturePreview returns a small in-memory bitmap rather than a file, so the bitmap is
    // written to the cache before the photo path can use it.
    val cameraCapture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        if (bitmap == null) return@rememberLauncherForActivityResult
        scope.launch {
            // Compression and file writing run on the IO dispatcher, then sendPhoto runs back in
            // the launching scope.
            val uri = withContext(Dispatchers.IO) {
                // The millisecond timestamp gives each capture its own file name within the cache
                // directory.
                val file = File(context.cacheDir, "lelo_camera_${System.currentTimeMillis()}.jpg")
                // Saved as JPEG at quality 90. use closes the stream even if compress throws.
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                Uri.fromFile(file)
            }
            sendPhoto(uri)
        }
    }

    fun startRecording() {
        // A null result from startRecording means the recorder couldn't start, so the timer and UI
        // state stay untouched and only a toast is shown.
        if (recorder.startRecording() != null) {
            recordStartMs = System.currentTimeMillis()
            // Reset before isRecording flips, so the label starts at 0:00 rather than showing the
            // previous note's length.
            recordSeconds = 0
            isRecording = true
        } else {
            Toast.makeText(context, "Could not start recording", Toast.LENGTH_SHORT).show()
        }
    }

    // Reached only after the education dialog's grant button. A denial leaves the input row as it
    // was and explains itself in a toast.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startRecording()
        else Toast.makeText(context, "Microphone permission is needed for voice notes", Toast.LENGTH_SHORT).show()
    }
    // On grant, capture starts straight away. It passes null because TakePicturePreview takes no
    // input.
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) cameraCapture.launch(null)
        else Toast.makeText(context, "Camera permission is needed to take a photo", Toast.LENGTH_SHORT).show()
    }

    fun isGranted(permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    fun sendRecordedVoice() {
        // If nothing was recorded, there is nothing to send.
        val file = recordedFile ?: return
        // A note stopped in under a second reads 0 after the integer division, so it is sent as 1
        // second.
        val duration = recordSeconds.coerceAtLeast(1)
        // Cleared before the upload starts, so the row returns to text input at once. A second tap
        // then finds no file and returns.
        recordedFile = null
        scope.launch {
            // A null URL counts as a failed upload and only shows a toast. The file reference is
            // already cleared, so the note can't be sent again from the UI.
            val url: String? = MockLeloRepository.uploadAudioFile(file)
            if (url != null) {
                onSendVoiceNote(url, duration)
            } else {
                Toast.makeText(context, "Failed to upload voice note", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Status and navigation bar padding keep the header and the input row clear of the system
    // bars.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .testTag("chat_screen")
    ) {
        // Header
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack, content = ChatScreenSlots.backIcon)
            AbstractAvatar(displayName = participant.displayName, seedColor = participant.avatarSeed, size = 36.dp)
            Spacer(Modifier.width(8.dp))
            // The weight gives the name and typing label the space left between the avatar and the
            // action buttons, and long names are ellipsized.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = participant.displayName,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                if (participantTyping) {
                    Text("typing…", color = LeloSecondary, style = MaterialTheme.typography.labelSmall)
                }
            }
            IconButton(onClick = onNavigateAudioCall, content = ChatScreenSlots.audioCallIcon)
            IconButton(onClick = onNavigateVideoCall, content = ChatScreenSlots.videoCallIcon)
            Box {
                IconButton(onClick = { showMenu = true }, content = ChatScreenSlots.moreIcon)
                // The menu's expansion depends on showMenu alone. Choosing block closes the menu
                // before calling back.
                DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                    DropdownMenuItem(
                        text = ChatScreenSlots.blockUserText,
                        leadingIcon = ChatScreenSlots.blockIcon,
                        onClick = {
                            showMenu = false
                            onBlockCurrentUser()
                        }
                    )
                }
            }
        }
        HorizontalDivider(color = LeloBorder)

        // Messages
        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // The lambda given to ItemContentTypeLookup reads each item's messageType, so the lazy
            // list reuses item compositions only between messages of the same type.
            items(
                count = messages.size,
                contentType = ItemContentTypeLookup({ (it as Message).messageType }, messages)
            ) { index ->
                val message = messages[index]
                // The reply sender comes from preferences for your own messages and from the
                // participant otherwise, so the preview names whoever wrote the quoted message.
                ChatMessageItem(
                    message = message,
                    onReply = {
                        replyTo = ReplyPreview(
                            messageId = message.id,
                            senderName = if (message.isFromMe) preferences.displayName else participant.displayName,
                            previewText = message.text
                        )
                    },
                    onOpenMedia = { viewerMessage = message },
                    onOpenOneTimeImage = { onOpenOneTimeImage(message) }
                )
            }
        }

        // Reply being composed
        replyTo?.let { reply ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .padding(start = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Replying to ${reply.senderName}", color = LeloSecondary, style = MaterialTheme.typography.labelSmall)
                    Text(reply.previewText, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                }
                // Cancelling drops only the reply target; the typed text is kept.
                IconButton(onClick = { replyTo = null }, content = ChatScreenSlots.cancelReplyIcon)
            }
        }

        // Input
        Row(
            modifier = Modifier.fillMaxWidth().padding(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Read into a local so the check and the branches below see one value in this
            // composition.
            val voiceFile = recordedFile
            // A live recording or a stopped but unsent note replaces the attach button, text field
            // and send button. Text typed earlier stays in inputText, hidden until the voice state
            // ends.
            if (isRecording || voiceFile != null) {
                // After 65 seconds this shows "Recording… 1:05" in the error color while live, and
                // "Voice note 1:05" once stopped.
                Text(
                    text = if (isRecording) "Recording… ${formatDuration(recordSeconds)}" else "Voice note ${formatDuration(recordSeconds)}",
                    color = if (isRecording) LeloError else MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier.weight(1f).padding(start = 8.dp)
                )
                // Discard works in both states: it cancels any live recording and drops a stopped
                // file, which returns the row to text input.
                IconButton(
                    onClick = {
                        recorder.cancelRecording()
                        isRecording = false
                        recordedFile = null
                    },
                    content = ChatScreenSlots.discardVoiceIcon
                )
                if (isRecording) {
                    // Seconds are recomputed at the moment of stopping, so the stored duration
                    // isn't up to a second behind the once-a-second counter.
                    TextButton(onClick = {
                        recordSeconds = ((System.currentTimeMillis() - recordStartMs) / 1000).toInt()
                        isRecording = false
                        recordedFile = recorder.stopRecording()
                    }) { Text("Stop") }
                } else {
                    IconButton(
                        onClick = { sendRecordedVoice() },
                        colors = IconButtonDefaults.iconButtonColors(containerColor = LeloPrimary),
                        content = ChatScreenSlots.sendVoiceIcon
                    )
                }
            } else {
                IconButton(onClick = { showAttach = true }, content = ChatScreenSlots.attachMediaIcon)
                // Typing is sent only when the field crosses between empty and non-empty. Typing
                // "h" into an empty field sends true, further letters send nothing, and deleting
                // the last letter sends false.
                OutlinedTextField(
                    value = inputText,
                    onValueChange = {
                        if (it.isEmpty() != inputText.isEmpty()) socket.sendTyping(participant.id, it.isNotEmpty())
                        inputText = it
                    },
                    placeholder = ChatScreenSlots.privateMessagePlaceholder,
                    maxLines = 4,
                    modifier = Modifier.weight(1f)
                )
                // Records at once when the microphone is already granted. Otherwise the education
                // dialog comes first, and the system prompt appears only after its grant.
                IconButton(
                    onClick = {
                        if (isGranted(Manifest.permission.RECORD_AUDIO)) startRecording()
                        else pendingPermission = PermissionType.MICROPHONE
                    },
                    content = ChatScreenSlots.recordVoiceIcon
                )
                IconButton(
                    onClick = {
                        val text = inputText.trim()
                        if (text.isNotEmpty()) {
                            onSendMessage(text, replyTo)
                            inputText = ""
                            // Not-typing is sent explicitly because clearing the field here
                            // doesn't go through onValueChange.
                            socket.sendTyping(participant.id, false)
                            replyTo = null
                        }
                    },
                    colors = IconButtonDefaults.iconButtonColors(containerColor = LeloPrimary),
                    content = ChatScreenSlots.sendIcon
                )
            }
        }
    }

    // Outside taps and back presses are ignored while an upload runs, matching the disabled Cancel
    // button.
    if (showAttach) {
        AlertDialog(
            onDismissRequest = { if (!isUploading) showAttach = false },
            title = { Text("Send media") },
            text = {
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("One-time view", modifier = Modifier.weight(1f))
                        Switch(checked = pendingIsOneTime.value, onCheckedChange = { pendingIsOneTime.value = it })
                    }
                    // One-time photos can never be saved, so the switch is off and locked for them;
                    // the plan decides whether the sender may choose at all.
                    val canControlSave = preferences.subscriptionTier.canControlSaveMedia
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text("Allow saving")
                            if (!canControlSave) Text("Any plan unlocks this", style = MaterialTheme.typography.bodySmall)
                        }
                        // The switch shows checked only when allowSaving is on and the media isn't
                        // one-time. Toggling one-time doesn't change allowSaving itself, so
                        // turning one-time off brings back the earlier choice.
                        Switch(
                            checked = allowSaving && !pendingIsOneTime.value,
                            enabled = !pendingIsOneTime.value && canControlSave,
                            onCheckedChange = { allowSaving = it }
                        )
                    }
                    // During an upload, all three pick buttons are hidden, so a second pick can't
                    // start alongside the first.
                    if (isUploading) {
                        Text("Uploading…", modifier = Modifier.padding(top = 8.dp))
                    } else {
                        TextButton(onClick = {
                            pickingVideo = false
                            mediaPicker.launch("image/*")
                        }) { Text("Photo") }
                        // Camera permission is checked at tap time. Without it, the education
                        // dialog opens while this dialog stays shown.
                        TextButton(onClick = {
                            if (isGranted(Manifest.permission.CAMERA)) cameraCapture.launch(null)
                            else pendingPermission = PermissionType.CAMERA
                        }) { Text("Camera") }
                        // Disabled while one-time is on, because the video path always sends
                        // one-time as false.
                        TextButton(
                            onClick = {
                                pickingVideo = true
                                mediaPicker.launch("video/*")
                            },
                            enabled = !pendingIsOneTime.value
                        ) { Text("Video") }
                    }
                }
            },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { showAttach = false }, enabled = !isUploading) { Text("Cancel") }
            }
        )
    }

    // Any type other than CAMERA is treated as the microphone request. The dialog closes only
    // through onDismiss, which clears the type.
    pendingPermission?.let { type ->
        PermissionEducationDialog(
            type = type,
            onGrant = {
                if (type == PermissionType.CAMERA) cameraPermission.launch(Manifest.permission.CAMERA)
                else micPermission.launch(Manifest.permission.RECORD_AUDIO)
            },
            onDismiss = { pendingPermission = null }
        )
    }

    viewerMessage?.let { message ->
        MediaViewerDialog(message = message, onClose = { viewerMessage = null })
    }
}

/**
 * Call-log entries render as a centred one-line note and return early. Every other type gets a
 * bubble aligned right for your own messages and left otherwise, with the reply button on its
 * inner side.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ChatMessageItem(
    message: Message,
    onReply: () -> Unit,
    onOpenMedia: () -> Unit,
    onOpenOneTimeImage: () -> Unit
) {
    val type = message.messageType
    if (type == MessageType.CALL_AUDIO || type == MessageType.CALL_VIDEO ||
        type == MessageType.MISSED_AUDIO_CALL || type == MessageType.MISSED_VIDEO_CALL
    ) {
        // For missed calls, both the icon tint and the text switch to the error color.
        val missed = type == MessageType.MISSED_AUDIO_CALL || type == MessageType.MISSED_VIDEO_CALL
        // The else arm can only be MISSED_VIDEO_CALL, because the enclosing check admits just
        // these four types.
        val icon = when (type) {
            MessageType.CALL_AUDIO -> Icons.Default.Call
            MessageType.CALL_VIDEO -> Icons.Default.Videocam
            MessageType.MISSED_AUDIO_CALL -> Icons.Default.PhoneMissed
            else -> Icons.Default.MissedVideoCall
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // contentDescription is null because the text beside the icon already states the call.
            Icon(icon, contentDescription = null, tint = if (missed) LeloError else LeloSecondary, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(6.dp))
            Text(
                "${message.text} · ${message.timestamp}",
                color = if (missed) LeloError else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium
            )
        }
        return
    }

    val isMe = message.isFromMe
    val contentColor = if (isMe) Color.White else MaterialTheme.colorScheme.onSurface
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (isMe) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Placed before the bubble for your own messages and after it for the participant's, so
        // the button always sits on the side facing the screen's centre.
        if (isMe) ReplyButton(onReply)
        // Bubble width is capped at 260dp, and a long press sets the reply target. The empty
        // onClick is there only because combinedClickable requires one.
        Surface(
            shape = RoundedCornerShape(14.dp),
            color = if (isMe) LeloPrimary else LeloBorder,
            modifier = Modifier
                .widthIn(max = 260.dp)
                .combinedClickable(onClick = {}, onLongClick = onReply)
        ) {
            Column(modifier = Modifier.padding(10.dp)) {
                // This is the quoted-reply block; the sender line is skipped when the name is
                // blank.
                message.replyTo?.let { reply ->
                    Column(
                        modifier = Modifier
                            .background(Color(0x33000000), RoundedCornerShape(8.dp))
                            .padding(6.dp)
                    ) {
                        if (reply.senderName.isNotBlank()) {
                            Text(reply.senderName, color = LeloSecondary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
                        }
                        Text(reply.previewText, color = contentColor, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                    }
                    Spacer(Modifier.height(4.dp))
                }

                when (type) {
                    MessageType.PHOTO, MessageType.VIDEO -> {
                        val isVideo = type == MessageType.VIDEO
                        Column(
                            modifier = Modifier
                                .background(Color(0x33000000), RoundedCornerShape(8.dp))
                                .clickable(onClick = onOpenMedia)
                                .padding(8.dp)
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(
                                    if (isVideo) Icons.Default.Videocam else Icons.Default.Image,
                                    contentDescription = null,
                                    tint = contentColor
                                )
                                Spacer(Modifier.width(6.dp))
                                Text(if (isVideo) "Video" else "Photo", color = contentColor, fontWeight = FontWeight.Bold)
                            }
                            // The raw URL is the caption, or nothing when mediaUrl is null.
                            // Tapping the tile opens the viewer through onOpenMedia.
                            Text(message.mediaUrl ?: "", color = contentColor, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                    MessageType.VOICE -> VoiceBubble(message, contentColor)
                    MessageType.ONE_TIME_PHOTO -> {
                        // An expired state wins over everything else. The sender then sees a sent
                        // note, and only the receiver gets a button that calls onOpenOneTimeImage.
                        when {
                            message.oneTimeState == OneTimeMediaState.OPENED_EXPIRED ->
                                Text("One-time photo expired", color = contentColor.copy(alpha = 0.7f))
                            isMe -> Text("One-time photo sent", color = contentColor)
                            else -> TextButton(onClick = onOpenOneTimeImage) {
                                Text("Tap to view one-time photo", color = LeloSecondary, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                    else -> Text(message.text, color = contentColor, style = MaterialTheme.typography.bodyMedium)
                }

                Spacer(Modifier.height(2.dp))
                Row(modifier = Modifier.align(Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                    Text(message.timestamp, color = contentColor.copy(alpha = 0.7f), style = MaterialTheme.typography.labelSmall)
                    if (isMe) {
                        Spacer(Modifier.width(4.dp))
                        Text(
                            when (message.deliveryStatus) {
                                MessageDeliveryStatus.SENDING -> "Sending"
                                MessageDeliveryStatus.SENT -> "Sent"
                                MessageDeliveryStatus.DELIVERED -> "Delivered"
                                MessageDeliveryStatus.READ -> "Read"
                            },
                            color = contentColor.copy(alpha = 0.85f),
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }
        }
        if (!isMe) ReplyButton(onReply)
    }
}

@Composable
private fun ReplyButton(onReply: () -> Unit) {
    // Sized at 32dp, smaller than a default icon button, to keep the button close to the bubble.
    IconButton(onClick = onReply, modifier = Modifier.size(32.dp)) {
        Icon(
            Icons.AutoMirrored.Filled.Reply,
            contentDescription = "Reply",
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.size(18.dp)
        )
    }
}

/** Play/stop button and duration; the player is released by [VoiceBubbleDisposable]. */
@Composable
private fun VoiceBubble(message: Message, contentColor: Color) {
    // The player sits in a MutableState holder, so VoiceBubbleDisposable, the click handler and
    // the completion listener all work on the same reference.
    val playerState = remember { mutableStateOf<MediaPlayer?>(null) }
    var isPlaying by remember { mutableStateOf(false) }

    // Keyed on message.id. The effect's result is built from the same playerState holder that the
    // click and completion paths release.
    DisposableEffect(message.id) {
        VoiceBubbleDisposable(playerState)
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
        // The button toggles. While playing, it stops through the same release path; otherwise it
        // builds a new player for mediaUrl. A null URL does nothing.
        IconButton(onClick = {
            if (isPlaying) {
                VoiceBubbleDisposable(playerState).dispose()
                isPlaying = false
            } else {
                message.mediaUrl?.let { url ->
                    try {
                        // prepareAsync returns at once and start runs in the prepared listener, so
                        // isPlaying turns true before the sound begins.
                        playerState.value = MediaPlayer().apply {
                            setDataSource(url)
                            setOnPreparedListener { it.start() }
                            // Completion goes back to the play icon and releases the player the
                            // same way a manual stop does.
                            setOnCompletionListener {
                                VoiceBubbleDisposable(playerState).dispose()
                                isPlaying = false
                            }
                            prepareAsync()
                        }
                        isPlaying = true
                    } catch (e: Exception) {
                        Log.e("VoiceBubblePlayer", "Cannot play voice note: ${e.message}")
                        VoiceBubbleDisposable(playerState).dispose()
                    }
                }
            }
        }) {
            Icon(
                if (isPlaying) Icons.Default.Stop else Icons.Default.PlayArrow,
                contentDescription = if (isPlaying) "Stop voice note" else "Play voice note",
                tint = contentColor
            )
        }
        // A missing duration shows as 0:00.
        Text(formatDuration(message.voiceDuration ?: 0), color = contentColor)
    }
}

/** Full-screen photo or video with close and either save or the protected badge. */
@Composable
private fun MediaViewerDialog(message: Message, onClose: () -> Unit) {
    val context = LocalContext.current
    val isVideo = message.messageType == MessageType.VIDEO
    val url = message.mediaUrl

    // With usePlatformDefaultWidth false, the black box fills the screen instead of the platform
    // dialog width.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
            if (isVideo) {
                // The VideoView starts playback on creation only when a URL exists, and onRelease
                // stops playback when the view leaves composition.
                AndroidView(
                    factory = { ctx ->
                        VideoView(ctx).apply {
                            if (url != null) {
                                setVideoURI(Uri.parse(url))
                                start()
                            }
                        }
                    },
                    onRelease = { it.stopPlayback() },
                    modifier = Modifier.fillMaxSize()
                )
            } else {
                RemotePhoto(url, "Photo")
            }

            Row(
                modifier = Modifier.fillMaxWidth().padding(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(
                    onClick = onClose,
                    content = if (isVideo) ChatScreenSlots.closeVideoIcon else ChatScreenSlots.closePhotoIcon
                )
                Spacer(Modifier.weight(1f))
                // Save appears only when the sender allowed saving and there is a URL. Otherwise a
                // protected badge takes its place.
                if (message.allowSave && url != null) {
                    IconButton(
                        onClick = { saveMedia(context, url, isVideo) },
                        content = if (isVideo) ChatScreenSlots.saveVideoIcon else ChatScreenSlots.savePhotoIcon
                    )
                } else {
                    Surface(color = Color(0x66000000), shape = RoundedCornerShape(12.dp)) {
                        if (isVideo) ChatScreenSlots.protectedVideoBadge() else ChatScreenSlots.protectedPhotoBadge()
                    }
                }
            }
        }
    }
}

/** Hands the download to the system's DownloadManager (Pictures or Movies). */
private fun saveMedia(context: Context, url: String, isVideo: Boolean) {
    try {
        // The name is lelo_ plus the current milliseconds and the extension for the media type, so
        // repeated saves get distinct file names.
        val name = "lelo_${System.currentTimeMillis()}" + if (isVideo) ".mp4" else ".jpg"
        // DownloadManager.Request accepts only http and https URIs and throws otherwise. The catch
        // below turns that into a log line and a toast.
        val request = DownloadManager.Request(Uri.parse(url))
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(
                if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES,
                name
            )
        (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
        // The toast only reports that the download was queued; completion is announced by the
        // system notification requested above.
        Toast.makeText(context, if (isVideo) "Saving video…" else "Saving photo…", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        // Any failure, from building the request to enqueueing it, ends here and is never rethrown
        // to the caller.
        Log.e("ChatScreen", "Save failed: ${e.message}")
        Toast.makeText(context, "Could not save media", Toast.LENGTH_SHORT).show()
    }
}
