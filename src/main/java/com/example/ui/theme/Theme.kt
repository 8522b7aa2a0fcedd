/*
 * Provides the app-level theme composable by wrapping the given content in LeloTheme.
 */
package com.example.ui.theme

import androidx.compose.runtime.Composable
import com.example.core.theme.LeloTheme

@Composable
fun MyApplicationTheme(
    darkTheme: Boolean = true,
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    LeloTheme(content = content)
}
