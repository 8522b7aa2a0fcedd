package com.example.feature.inbox

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda is a single shared instance, so the same object is reused on every composition.
 */
object ComposableSingletonsInboxScreenKt {

    /**
     * A null contentDescription marks the icon as decorative, so accessibility services skip it.
     */
    internal val lambda_1638355130: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Search,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    internal val lambda_801560187: @Composable () -> Unit = {
        Text(text = "Search conversations...")
    }
}
