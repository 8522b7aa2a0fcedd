/*
 * Draws a circular letter avatar: a hue taken from seedColor fills a clipped circle, and the first
 * character of the trimmed displayName, upper-cased, is centred on it in white.
 */
package com.example.core.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

/**
 * A circle filled with a colour derived from seedColor, showing the name's first letter. The same
 * seed always gives the same colour.
 */
@Composable
fun AbstractAvatar(
    displayName: String,
    seedColor: Int,
    size: Dp
) {
    // floorMod keeps the hue in 0..359 even for negative seeds, e.g. -30 gives 330 and 725 gives
    // 5, so Color.hsv always gets a valid hue.
    val hue = Math.floorMod(seedColor, 360).toFloat()
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(Color.hsv(hue, 0.55f, 0.75f)),
        contentAlignment = Alignment.Center
    ) {
        // The font scales with the circle, e.g. a 40.dp avatar gets 16.sp; an empty or all-space
        // name shows no letter, because take(1) of an empty string is empty.
        Text(
            text = displayName.trim().take(1).uppercase(),
            color = Color.White,
            fontSize = (size.value * 0.4f).sp,
            fontWeight = FontWeight.Bold
        )
    }
}
