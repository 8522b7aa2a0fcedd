/*
 * Holds two stateless composable lambdas that draw white Material icons for video call controls,
 * so callers can pass them as slot content.
 */
package com.example.feature.calls

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The contentDescription gives accessibility services a spoken label for this control.
 */
internal val switchCameraIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Cameraswitch, 
        contentDescription = "Switch Camera", 
        modifier = Modifier.size(24.dp), 
        tint = Color.White
    )
}

/**
 * Drawn at 34.dp, larger than the 24.dp camera switch icon, so the end-call control stands out.
 */
internal val endVideoCallIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.CallEnd, 
        contentDescription = "End Video Call", 
        modifier = Modifier.size(34.dp), 
        tint = Color.White
    )
}
