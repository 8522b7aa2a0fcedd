/*
 * Shows a voice call with one user in a room and keeps the call state, the elapsed-seconds timer
 * and the mute and speaker flags in Compose state. An outgoing call starts in RINGING, sends the
 * initiate message and ends itself after 30 seconds without an answer, while an incoming call
 * starts CONNECTED and starts the audio engine at once. Four socket listeners get the shared
 * call-state and timer objects, so they can change the screen's state from outside the composable.
 * Every change of call state restarts the ringtone, timer and timeout effects, and leaving the
 * screen hands cleanup to a shared disposable helper.
 */
package com.example.feature.calls

import android.widget.Toast
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.core.components.AbstractAvatar
import com.example.core.theme.LeloBackground
import com.example.core.theme.LeloError
import com.example.core.theme.LeloPrimary
import com.example.core.theme.LeloSecondary
import com.example.core.theme.LeloSuccess
import com.example.data.models.User
import com.example.data.repository.MockLeloRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Draws the call screen and reports its end through onDismiss with the number of connected
 * seconds, which is 0 when the no-answer timeout fires.
 */
@Composable
fun AudioCallScreen(
    user: User,
    roomId: String,
    isIncoming: Boolean = false,
    onDismiss: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // An incoming call is shown as connected from the first frame. An outgoing one begins in
    // RINGING, which drives the ringtone, the larger pulse and the 30 second timeout below.
    val callState = remember { mutableStateOf(if (isIncoming) CallState.CONNECTED else CallState.RINGING) }
    // Holds whole seconds spent in CONNECTED. It is never reset, so a return to CONNECTED keeps
    // counting from the earlier total.
    val callTimer = remember { mutableIntStateOf(0) }
    var callTimerElapsed by callTimer
    var isSpeakerOn by remember { mutableStateOf(true) }
    var isMuted by remember { mutableStateOf(false) }

    // Read on every recomposition rather than remembered, so every effect and handler uses
    // whatever socket the repository holds at that moment.
    val socket = MockLeloRepository.localChatSocket

    // Created once for the screen's lifetime. The remember has no keys, so a later roomId from the
    // caller would not build a new engine.
    val audioEngine = remember { RealTimeAudioEngine(context, socket, roomId) }

    // Restarts on every state change. Only RINGING plays the outgoing tone, and any other state
    // stops every tone.
    LaunchedEffect(callState.value) {
        if (callState.value == CallState.RINGING) {
            CallRingtoneManager.startOutgoingRingingTone()
        } else {
            CallRingtoneManager.stopAll()
        }
    }

    val infiniteTransition = rememberInfiniteTransition(label = "avatar_pulse")
    // Scales from 1 to 1.12 and back over 2000 ms while ringing, and from 1 to 1.04 once the call
    // leaves RINGING, so the avatar pulses harder while the call is unanswered.
    val pulseScale by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = if (callState.value == CallState.RINGING) 1.12f else 1.04f,
        animationSpec = infiniteRepeatable(
            animation = tween(1000, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pulse_scale"
    )

    // Runs on first composition and again only if isIncoming changes. The incoming path sets
    // CONNECTED and starts streaming straight away. The outgoing path sends an "audio" call
    // request carrying the user's id, display name and the room.
    LaunchedEffect(isIncoming) {
        if (isIncoming) {
            callState.value = CallState.CONNECTED
            audioEngine.start()
        } else {
            socket.initiateCall(user.id, user.displayName, "audio", roomId)
        }
    }

    // The four listeners are children of one effect keyed on Unit. They start once and are all
    // cancelled together when the screen leaves composition. A delegated var cannot be passed by
    // reference, so the listeners get the timer's state object and read the seconds from it.
    LaunchedEffect(Unit) {
        launch { listenForCallAccepted(socket, roomId, audioEngine, callState) }
        launch { listenForCallRejected(socket, user, context, audioEngine, onDismiss, callState, callTimer) }
        launch { listenForCallEnded(socket, roomId, audioEngine, context, onDismiss, callState, callTimer) }
        launch { listenForAudioChunks(socket, audioEngine) }
    }

    // Relaunched on each state change. The loop stops as soon as the state leaves CONNECTED, and
    // the key change also cancels the pending delay, so ticks stop within the current second. For
    // example, 75 ticks produce 75 seconds, which shows as "01:15".
    LaunchedEffect(callState.value) {
        while (callState.value == CallState.CONNECTED) {
            delay(1000)
            callTimerElapsed++
        }
    }

    // If the state changes within 30000 ms, this effect is cancelled during the delay, so the
    // toast never shows. The second check covers a change that lands after the delay has finished.
    LaunchedEffect(callState.value) {
        if (callState.value == CallState.RINGING) {
            delay(30000)
            if (callState.value == CallState.RINGING) {
                callState.value = CallState.ENDED
                Toast.makeText(context, "No answer from ${user.displayName}", Toast.LENGTH_SHORT).show()
                socket.endCall(roomId, user.id)
                onDismiss(0)
            }
        }
    }

    // Runs whenever the screen leaves composition. That covers leaving without pressing End Call,
    // and it also runs after the End Call handler. The audio call has no camera executor.
    DisposableEffect(Unit) {
        // The helper builds the DisposableEffectResult, and its onDispose cleanup gets the same
        // engine, socket, room, user and call-state object that the handlers use.
        CallScreenDisposableEffect(audioEngine, null, socket, roomId, user, callState)
    }

    // Minutes are not wrapped into hours. For example, 125 seconds gives "02" and "05", and 3600
    // seconds gives "60:00".
    val minutes = (callTimerElapsed / 60).toString().padStart(2, '0')
    val seconds = (callTimerElapsed % 60).toString().padStart(2, '0')

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(Color(0xFF231842), LeloBackground, Color(0xFF0F0B18))
                )
            )
            .testTag("audio_call_screen")
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            // Header with name and call status
            Column(
                modifier = Modifier.padding(top = 32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                // A translucent pill that holds the encryption label above the caller's name.
                Surface(
                    shape = CircleShape,
                    color = Color(0x33FFFFFF),
                    modifier = Modifier.padding(bottom = 12.dp)
                ) {
                    audioCallEncryptedLabel()
                }

                Text(
                    text = user.displayName,
                    style = MaterialTheme.typography.displayMedium,
                    color = Color.White,
                    fontWeight = FontWeight.Bold
                )

                Spacer(modifier = Modifier.height(6.dp))

                // The when has no else branch, so adding a CallState value means adding a branch
                // here. Only CONNECTED shows the live timer, in the success colour.
                Text(
                    text = when (callState.value) {
                        CallState.RINGING -> "Ringing on local network..."
                        CallState.CONNECTING -> "Connecting..."
                        CallState.CONNECTED -> "$minutes:$seconds · HD Voice Live"
                        CallState.ENDED -> "Call ended"
                    },
                    style = MaterialTheme.typography.titleMedium,
                    color = if (callState.value == CallState.CONNECTED) LeloSuccess else LeloSecondary
                )
            }

            // Middle pulsing presence ring and avatar
            Box(
                modifier = Modifier
                    .size(190.dp)
                    .scale(pulseScale),
                contentAlignment = Alignment.Center
            ) {
                // Glow background circle
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(CircleShape)
                        .background(
                            color = if (callState.value == CallState.CONNECTED) LeloPrimary.copy(alpha = 0.25f)
                            else LeloSecondary.copy(alpha = 0.20f)
                        )
                )

                // The ring's border switches from the secondary to the primary colour once the
                // call connects, matching the glow circle behind it.
                Box(
                    modifier = Modifier
                        .size(150.dp)
                        .clip(CircleShape)
                        .border(
                            width = 2.5.dp,
                            color = if (callState.value == CallState.CONNECTED) LeloPrimary else LeloSecondary,
                            shape = CircleShape
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // A 140 dp avatar inside a 150 dp clipped ring, so the 2.5 dp border stays
                    // visible around it.
                    AbstractAvatar(
                        displayName = user.displayName,
                        seedColor = user.avatarSeed,
                        size = 140.dp
                    )
                }
            }

            // Footer buttons: Mute, End Call, Speaker
            Column(
                modifier = Modifier.padding(bottom = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                // Mute flips the local flag first and then pushes the new value into the engine,
                // so the icon and the engine stay in step only through this handler. End Call
                // reads the seconds before setting ENDED, because ENDED stops the ticking loop. It
                // then stops the engine, tells the peer through the socket and passes the total to
                // onDismiss. Speaker flips its flag and forwards it to the engine in the same way.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Mute Toggle
                    IconButton(
                        onClick = {
                            isMuted = !isMuted
                            audioEngine.isMuted.set(isMuted)
                        },
                        modifier = Modifier
                            .size(58.dp)
                            .clip(CircleShape)
                            .background(
                                if (isMuted) Color.White else Color(0x33FFFFFF)
                            )
                            .testTag("call_mute_button")
                    ) {
                        // A white background with a black crossed-out mic marks muted, and a
                        // translucent background with a white mic marks live.
                        Icon(
                            imageVector = if (isMuted) Icons.Default.MicOff else Icons.Default.Mic,
                            contentDescription = "Toggle Mute",
                            tint = if (isMuted) Color.Black else Color.White,
                            modifier = Modifier.size(24.dp)
                        )
                    }

                    // End Call Button
                    IconButton(
                        onClick = {
                            val totalSec = callTimerElapsed
                            callState.value = CallState.ENDED
                            audioEngine.stop()
                            socket.endCall(roomId, user.id)
                            onDismiss(totalSec)
                        },
                        modifier = Modifier
                            .size(72.dp)
                            .clip(CircleShape)
                            .background(LeloError)
                            .testTag("end_call_button")
                    ) {
                        // Drawn on the larger 72 dp error-coloured circle, so End Call stands out
                        // between the two 58 dp toggles.
                        audioCallEndIcon()
                    }

                    // Speaker Toggle
                    IconButton(
                        onClick = {
                            isSpeakerOn = !isSpeakerOn
                            audioEngine.setSpeakerphone(isSpeakerOn)
                        },
                        modifier = Modifier
                            .size(58.dp)
                            .clip(CircleShape)
                            .background(
                                if (isSpeakerOn) Color.White else Color(0x33FFFFFF)
                            )
                            .testTag("call_speaker_button")
                    ) {
                        // The icon stays the same and only the tint and background show the
                        // speaker state, which starts on because the flag is initialised to true.
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.VolumeUp,
                            contentDescription = "Toggle Speaker",
                            tint = if (isSpeakerOn) Color.Black else Color.White,
                            modifier = Modifier.size(24.dp)
                        )
                    }
                }

                Spacer(modifier = Modifier.height(16.dp))

                // Any state other than CONNECTED, including ENDED, shows the waiting text.
                Text(
                    text = if (callState.value == CallState.CONNECTED) "Full-duplex real-time voice streaming active via local Wi-Fi" else "Waiting for recipient to answer...",
                    style = MaterialTheme.typography.labelSmall,
                    color = Color(0x88FFFFFF)
                )
            }
        }
    }
}
