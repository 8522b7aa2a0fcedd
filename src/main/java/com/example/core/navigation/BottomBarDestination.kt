package com.example.core.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Each entry pairs a navigation route with its label and two icons. The route strings identify
 * destinations, so no two entries may share one.
 */
enum class BottomBarDestination(
    val route: String,
    val label: String,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector
) {
    DISCOVER("discover", "Discover", Icons.Filled.Explore, Icons.Outlined.Explore),
    INBOX("inbox", "Inbox", Icons.Filled.ChatBubble, Icons.Outlined.ChatBubbleOutline),
    ME("me", "Me", Icons.Filled.Person, Icons.Outlined.PersonOutline)
}
