/*
 * Renders the fixed wordmark text in the brand primary colour, on the theme's displaySmall style
 * with extra-bold weight and wide letter spacing.
 */
package com.example.core.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.core.theme.LeloPrimary

/**
 * The app's name as styled text.
 */
@Composable
fun LeloWordmark() {
    Text(
        text = "LELO",
        color = LeloPrimary,
        style = MaterialTheme.typography.displaySmall,
        fontWeight = FontWeight.ExtraBold,
        letterSpacing = 6.sp
    )
}
