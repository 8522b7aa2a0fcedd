/*
 * Two icon slots for the answer buttons, kept as top-level lambdas so every composition reuses the
 * same instances.
 */
package com.example.feature.calls

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Decline and accept share the 28dp size and white tint so the pair matches. With no visible text,
 * each description is what screen readers announce.
 */
internal val declineCallIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.CallEnd, 
        contentDescription = "Decline Call", 
        tint = Color.White, 
        modifier = Modifier.size(28.dp)
    )
}

/**
 * Differs from declineCallIcon only in its glyph and in the description read aloud.
 */
internal val acceptCallIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Call, 
        contentDescription = "Accept Call", 
        tint = Color.White, 
        modifier = Modifier.size(28.dp)
    )
}
