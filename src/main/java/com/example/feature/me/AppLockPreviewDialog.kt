/*
 * Shows a full-screen dialog that mimics an app-lock screen with a simulated biometric prompt. One
 * remembered flag, isUnlocked, starts false and becomes true when the user taps the sensor block.
 * Every state-dependent colour, icon and text then recomposes from that flag. No real
 * authentication takes place, since the tap alone changes the state. Closing always goes through
 * the caller's onDismiss, either from the system dismiss request or from the bottom button, which
 * calls it in both states.
 */
package com.example.feature.me

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import androidx.compose.ui.window.DialogProperties
import com.example.core.components.LeloWordmark
import com.example.core.theme.LeloBackground
import com.example.core.theme.LeloBorder
import com.example.core.theme.LeloPrimary
import com.example.core.theme.LeloSecondary
import com.example.core.theme.LeloSuccess

/**
 * The caller controls visibility: the dialog stays up while this composable is in composition, so
 * onDismiss must remove it for the dialog to close.
 */
@Composable
fun AppLockPreviewDialog(
    onDismiss: () -> Unit
) {
    // Held with remember, so it survives recompositions but resets to false whenever the dialog
    // leaves and re-enters composition. Nothing sets it back to false, so after one tap the screen
    // keeps its verified look.
    var isUnlocked by remember { mutableStateOf(false) }

    // Turning off the platform default width lets the content fill the whole window instead of the
    // standard dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        // The test tag lets UI tests find the preview screen as a whole.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(LeloBackground)
                .testTag("app_lock_preview_screen"),
            contentAlignment = Alignment.TopStart
        ) {
            // SpaceBetween with three children pins the header to the top, the sensor block to the
            // middle and the bottom panel to the bottom, all inside the 32 dp padding.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(32.dp),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Header Logo
                Column(
                    modifier = Modifier.padding(top = 48.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    // The shared wordmark sits above the lock title, with 16 dp between them.
                    LeloWordmark()
                    Spacer(Modifier.height(16.dp))
                    Text(
                        text = "Nimbus Privacy Lock",
                        color = LeloSecondary,
                        style = MaterialTheme.typography.titleMedium
                    )
                }

                // Fingerprint sensor block
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top,
                    modifier = Modifier.clickable { isUnlocked = true }
                ) {
                    // The clickable on the enclosing column covers this circle and both texts
                    // below it, so a tap anywhere in the block unlocks. The circle switches from a
                    // faint primary fill with a primary border to a faint success fill with a
                    // success border.
                    Box(
                        modifier = Modifier
                            .size(110.dp)
                            .clip(CircleShape)
                            .background(
                                if (isUnlocked) LeloSuccess.copy(alpha = 0.2f) else LeloPrimary.copy(alpha = 0.15f)
                            )
                            .border(
                                2.dp,
                                if (isUnlocked) LeloSuccess else LeloPrimary,
                                CircleShape
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        // Swaps the fingerprint glyph for a lock glyph tinted with the success
                        // colour once unlocked.
                        Icon(
                            imageVector = if (isUnlocked) Icons.Filled.Lock else Icons.Filled.Fingerprint,
                            contentDescription = "Fingerprint Sensor",
                            modifier = Modifier.size(56.dp),
                            tint = if (isUnlocked) LeloSuccess else LeloSecondary
                        )
                    }
                    Spacer(Modifier.height(20.dp))
                    // The headline and the subtitle both take their text from isUnlocked, so the
                    // prompt turns into a confirmation after the tap.
                    Text(
                        text = if (isUnlocked) "Verified Successfully!" else "Touch sensor to unlock",
                        color = Color.White,
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = if (isUnlocked) "Tap dismiss to return" else "Simulated Biometric Authentication",
                        color = Color(0xAAFFFFFF),
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                // Bottom panel
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top,
                    modifier = Modifier.padding(bottom = 24.dp)
                ) {
                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = Color(0x33191923),
                        border = BorderStroke(1.dp, LeloBorder)
                    ) {
                    }
                    Spacer(Modifier.height(16.dp))
                    // Always calls onDismiss, so leaving works before or after the simulated
                    // unlock. Only the label reflects the state.
                    Button(
                        onClick = onDismiss,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp)
                            .testTag("dismiss_app_lock_preview"),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = LeloPrimary
                        )
                    ) {
                        // Before the tap the label offers to exit the preview. After it, the same
                        // click is labelled as entering the app but still only calls onDismiss.
                        Text(if (isUnlocked) "Enter App" else "Exit Lock Preview")
                    }
                }
            }
        }
    }
}
