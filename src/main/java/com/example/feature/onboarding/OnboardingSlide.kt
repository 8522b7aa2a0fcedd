/*
 * Holds one onboarding page's content: its texts, icon, highlight lines and accent colour.
 */
package com.example.feature.onboarding

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.example.core.theme.LeloPrimary

/**
 * Slides built without an accentColor share the LeloPrimary colour.
 */
data class OnboardingSlide(
    val tag: String,
    val title: String,
    val subtitle: String,
    val primaryBadgeText: String,
    val icon: ImageVector,
    val highlights: List<String>,
    val accentColor: Color = LeloPrimary
)
