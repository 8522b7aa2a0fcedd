/*
 * Defines the brand palette and two Material colour schemes, and LeloTheme picks one of them from
 * a ThemeMode before wrapping content in MaterialTheme. Both schemes share the same primary; the
 * dark scheme reuses the named brand colours, while the light scheme has its own values for most
 * roles.
 */
package com.example.core.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * DARK and LIGHT pick a fixed scheme; SYSTEM follows the device setting.
 */
enum class ThemeMode {
    DARK,
    LIGHT,
    SYSTEM
}

/**
 * LeloPrimary is also read directly by the wordmark and the bottom bar's selected colours, so
 * changing it affects them as well as the schemes.
 */
val LeloPrimary = Color(0xFFE8466F)
val LeloSecondary = Color(0xFFB388FF)
val LeloBackground = Color(0xFF0F0F14)
val LeloError = Color(0xFFFF5252)
val LeloSuccess = Color(0xFF2ECC71)
val LeloBorder = Color(0xFF2C2C38)

private val DarkColors = darkColorScheme(
    primary = LeloPrimary,
    onPrimary = Color.White,
    secondary = LeloSecondary,
    onSecondary = Color.Black,
    background = LeloBackground,
    onBackground = Color(0xFFF2F2F7),
    surface = Color(0xFF191923),
    onSurface = Color(0xFFF2F2F7),
    surfaceVariant = Color(0xFF242430),
    onSurfaceVariant = Color(0xFFB9B9C6),
    outline = LeloBorder,
    error = LeloError,
    onError = Color.White
)

private val LightColors = lightColorScheme(
    primary = LeloPrimary,
    onPrimary = Color.White,
    secondary = Color(0xFF7C4DFF),
    onSecondary = Color.White,
    background = Color(0xFFFAFAFC),
    onBackground = Color(0xFF16161D),
    surface = Color.White,
    onSurface = Color(0xFF16161D),
    surfaceVariant = Color(0xFFECECF2),
    onSurfaceVariant = Color(0xFF50505C),
    outline = Color(0xFFCACAD4),
    error = Color(0xFFD32F2F),
    onError = Color.White
)

@Composable
fun LeloTheme(
    mode: ThemeMode = ThemeMode.DARK,
    content: @Composable () -> Unit
) {
    // SYSTEM is resolved through isSystemInDarkTheme on each composition; a caller that passes no
    // mode gets DARK, not the device setting.
    val dark = when (mode) {
        ThemeMode.DARK -> true
        ThemeMode.LIGHT -> false
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
    }
    MaterialTheme(
        colorScheme = if (dark) DarkColors else LightColors,
        content = content
    )
}
