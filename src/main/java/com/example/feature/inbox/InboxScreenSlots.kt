/*
 * Holds composable lambdas for a search field's leading icon and placeholder, which callers pass
 * in as slot parameters.
 */
package com.example.feature.inbox

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object InboxScreenSlots {

    /**
     * The null contentDescription leaves the icon without an accessibility label.
     */
    internal val searchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Search,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    internal val searchPlaceholder: @Composable () -> Unit = {
        Text(text = "Search conversations...")
    }
}
