/*
 * Serves as a test and as a way to view the first screen. It launches the app, waits for a known
 * text, prints every text in the semantics tree and saves a screenshot. GraphicsMode NATIVE has
 * Robolectric render real pixels, which the screenshot needs. The start.session system property
 * picks the path. When it is absent, the run is a first run with only the server saved. When it is
 * set, two accounts are registered and the named one is saved as the session.
 */
package com.example

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** J1: the start. Also the README's start command: it prints the first screen's texts and saves a screenshot. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun printScreen(name: String, scenario: androidx.test.core.app.ActivityScenario<MainActivity>) {
        rule.waitForIdle()
        // Collects a node's own texts, then its children's, depth first. It works on the unmerged
        // tree, so texts merged into a parent are still listed separately.
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
        val texts = rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::texts)
        // distinct drops repeated texts while keeping the order they were first seen.
        println("== $name: " + texts.distinct().joinToString(" | "))
        val file = screenshot(scenario, name)
        println("== screenshot: ${file.path}")
        // A non-empty file shows the screenshot was written.
        assertTrue(file.length() > 0)
    }

    /** A first run shows onboarding; with -Dstart.session=NAME the start is a saved session of NAME, which opens the tabs. */
    @Test
    fun startShowsFirstScreen() {
        val name = System.getProperty("start.session")
        if (name == null) {
            saveSettings()
        } else {
            // The neighbour account gives the session another user to show; the wait below looks
            // for its name.
            Backend.register("$name's neighbour")
            saveSettings(Backend.register(name), name)
        }
        val scenario = launchMain()
        if (name == null) {
            rule.waitForText("Skip")
            rule.onNodeWithText("Next").assertIsDisplayed()
        } else {
            rule.waitForText("$name's neighbour")
        }
        printScreen(if (name == null) "first-run" else "saved-session", scenario)
    }
}
