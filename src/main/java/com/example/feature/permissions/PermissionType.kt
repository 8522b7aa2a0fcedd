/*
 * Maps each permission the app explains to the heading, body text and icon that
 * PermissionEducationDialog shows.
 */
package com.example.feature.permissions

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The title becomes the dialog heading, the description becomes the body text, and the icon is
 * drawn at 36 dp in the LeloPrimary tint. A new entry must supply all three values.
 */
enum class PermissionType(
    val title: String,
    val description: String,
    val icon: ImageVector
) {
    LOCATION(
        title = "Location Permission",
        description = "LELO uses approximate location only to find compatible people in your area. You can also manually choose your city at any time.",
        icon = Icons.Default.LocationOn
    ),
    CAMERA(
        title = "Camera Access",
        description = "Used when capturing private one-time view photos or starting an encrypted video call. Images are never shared without your explicit action.",
        icon = Icons.Default.CameraAlt
    ),
    MICROPHONE(
        title = "Microphone Access",
        description = "Needed to record private voice notes and participate in encrypted voice or video calls.",
        icon = Icons.Default.Mic
    ),
    /**
     * The description names both triggers for alerts, new messages and a received one-time photo,
     * so it should change if either feature changes.
     */
    NOTIFICATIONS(
        title = "Notification Access",
        description = "Stay informed when connections message you or when a one-time photo is received.",
        icon = Icons.Default.Notifications
    )
}
