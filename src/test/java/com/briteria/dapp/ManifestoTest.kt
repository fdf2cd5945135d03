/*
 * Opens the manifesto two ways, by five taps on Home's wordmark and by the Settings entry, and
 * checks that Back leaves it each time. Four taps followed by half a second must not open it, so
 * only the fifth tap does. After each Back, the test waits for the manifesto to disappear and for
 * the screen it came from to reappear.
 */
package com.briteria.dapp

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The manifesto opens from Settings and from five taps on Home's wordmark; Back returns. */
@RunWith(RobolectricTestRunner::class)
class ManifestoTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val screen = Screen(compose)

    @After fun settle() = screen.settle()

    @Test fun fiveWordmarkTapsOrSettingsOpenIt() {
        screen.openApp()
        // The wordmark image, not the Home tab that shares its description.
        val wordmark = compose.onNode(hasContentDescription("dapp.") and hasClickAction() and !hasText("dapp."))
        // Four taps, then 500 ms: not enough to open it.
        repeat(4) { wordmark.performSemanticsAction(SemanticsActions.OnClick) }
        compose.mainClock.advanceTimeBy(500)
        assertFalse(screen.shows("— dapp."))
        // The fifth tap opens it.
        wordmark.performSemanticsAction(SemanticsActions.OnClick)
        screen.waitFor("— dapp.")
        screen.back()
        // Waits for both conditions, since the leaving screen can still be on show while Home
        // returns.
        screen.until { !screen.shows("— dapp.") && screen.shows("DAP ME") }
        screen.openYou("Settings")
        screen.tap("The manifesto")
        screen.waitFor("— dapp.")
        screen.back()
        // Back from the Settings entry returns to Settings, where "Check for updates" is listed.
        screen.until { !screen.shows("— dapp.") && screen.shows("Check for updates") }
    }
}
