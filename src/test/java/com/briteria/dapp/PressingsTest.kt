/*
 * Publishes a release on the server, opens the release list from Settings, and checks the loading
 * line first and then each release with its notes.
 */
package com.briteria.dapp

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The pressings list every release on the server, after a loading line. */
@RunWith(RobolectricTestRunner::class)
class PressingsTest : ServerScreensTest() {
    @Test fun everyReleaseIsListedWithItsNotes() {
        server.publishRelease(5, "1.4.0", "Faster daps.")
        screen.openApp()
        screen.openYou("Settings")
        // While the server is held, the list request gets no answer, so the loading line stays up
        // long enough to be seen.
        server.holding {
            screen.tap("The pressings — every release")
            screen.waitFor("TUNING IN…")
        }
        screen.waitFor("1.4.0")
        assertTrue(listOf("FASTER DAPS.", "1.3.0", "THE CURRENT CUT.").all(screen::shows))
        assertTrue(!screen.shows("TUNING IN…"))
    }
}
