/*
 * Checks that the theme mode in MockLeloRepository's preferences changes the colour the window is
 * drawn with. The test renders the decor view to a bitmap and samples a single pixel.
 */
package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.example.core.theme.LeloBackground
import com.example.core.theme.ThemeMode
import com.example.data.repository.MockLeloRepository
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** preferences.themeMode picks the colour scheme the app draws with: DARK, then LIGHT. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ThemeTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Samples the pixel 4 px from the left edge at half the height, as the background colour.
     * pixel is set inside onActivity, which runs the block before returning.
     */
    private fun backgroundPixel(scenario: ActivityScenario<MainActivity>): Int {
        var pixel = 0
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            pixel = bitmap.getPixel(4, view.height / 2)
        }
        return pixel
    }

    @Test
    fun darkAndLightModesDrawDifferentBackgrounds() {
        // No session is saved, so the app opens logged out; waiting for this text ensures the
        // first screen has been drawn before sampling.
        saveSettings()
        val scenario = launchMain()
        rule.waitForText("Meet people nearby")
        // DARK is the starting mode, so the first sample must equal LeloBackground.
        assertEquals(ThemeMode.DARK, MockLeloRepository.preferences.value.themeMode)
        assertEquals(LeloBackground.toArgb(), backgroundPixel(scenario))

        MockLeloRepository.setThemeMode(ThemeMode.LIGHT)
        // The mode change reaches the screen asynchronously, so the pixel is polled until it
        // equals the expected light colour instead of being asserted once.
        rule.waitFor { backgroundPixel(scenario) == 0xFFFAFAFC.toInt() }
    }
}
