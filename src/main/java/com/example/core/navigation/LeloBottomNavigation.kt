/*
 * Builds a Material 3 navigation bar with one item per BottomBarDestination entry, in enum order.
 * The caller owns the selection: it passes the active route in and receives taps through
 * onTabSelected, and a tap does not change activeTab by itself. Test tags mark the bar, each tab
 * by its route, and the inbox badge.
 */
package com.example.core.navigation

import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.example.core.theme.LeloPrimary

/**
 * Bottom bar over BottomBarDestination; activeTab is the selected entry's route. The inbox tab
 * carries a badge with unreadMessageCount when it is above zero. Nothing is shown when
 * isVisible is false.
 */
@Composable
fun LeloBottomNavigation(
    activeTab: String,
    unreadMessageCount: Int,
    onTabSelected: (BottomBarDestination) -> Unit,
    isVisible: Boolean
) {
    // Returning early emits nothing at all, so a hidden bar takes no space instead of being drawn
    // empty.
    if (!isVisible) return
    NavigationBar(modifier = Modifier.testTag("bottom_navigation")) {
        BottomBarDestination.entries.forEach { dest ->
            val selected = dest.route == activeTab
            NavigationBarItem(
                selected = selected,
                onClick = { onTabSelected(dest) },
                icon = {
                    val icon = if (selected) dest.selectedIcon else dest.unselectedIcon
                    if (dest == BottomBarDestination.INBOX && unreadMessageCount > 0) {
                        // Only the inbox entry is badged, and only for positive counts; zero or a
                        // negative count shows the plain icon. The count is shown as full text,
                        // e.g. 120 stays "120".
                        BadgedBox(
                            badge = {
                                Badge(modifier = Modifier.testTag("inbox_unread_badge")) {
                                    Text(unreadMessageCount.toString())
                                }
                            }
                        ) {
                            Icon(icon, contentDescription = null)
                        }
                    } else {
                        Icon(icon, contentDescription = null)
                    }
                },
                label = { Text(dest.label) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = LeloPrimary,
                    selectedTextColor = LeloPrimary
                ),
                modifier = Modifier.testTag("tab_" + dest.route)
            )
        }
    }
}
