package com.briteria.dapp

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The pressings list every release on the server, after a loading line. */
@RunWith(RobolectricTestRunner::class)
class PressingsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val screen = Screen(compose)

    companion object {
        @JvmStatic @BeforeClass fun pointAppAtServer() = ServerStandIn.pointApp()
    }
    private val server get() = ServerStandIn.server

    @After fun settle() = screen.settle()

    @Test fun everyReleaseIsListedWithItsNotes() {
        server.publishRelease(5, "1.4.0", "Faster daps.")
        screen.openApp()
        screen.openYou("Settings")
        server.holding {
            screen.tap("The pressings — every release")
            screen.waitFor("TUNING IN…")
        }
        screen.waitFor("1.4.0")
        assertTrue(listOf("FASTER DAPS.", "1.3.0", "THE CURRENT CUT.").all(screen::shows))
        assertTrue(!screen.shows("TUNING IN…"))
    }
}
