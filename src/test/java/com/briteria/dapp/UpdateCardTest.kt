package com.briteria.dapp

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.AccountServer

/** Holds the server's answers while [block] runs, so the app's in-flight states stay on screen. */
internal fun AccountServer.holding(block: () -> Unit) {
    val book = AccountServer::class.java.getDeclaredField("book").apply { isAccessible = true }.get(this)
    synchronized(book!!) { block() }
}

/** A newer release on the server: Home's card at start, Later, and Settings' check. */
@RunWith(RobolectricTestRunner::class)
class UpdateCardTest : ServerScreensTest() {
    @Test fun homeShowsTheNewCutLaterHidesItAndSettingsChecks() {
        server.publishRelease(5, "1.4.0", "Faster daps.")
        screen.openApp()
        screen.waitFor("1.4.0 is out")
        screen.tap("Later")
        screen.until { !screen.shows("1.4.0 is out") }
        server.publishRelease(6, "1.5.0", "Louder daps.")
        screen.openYou("Settings")
        server.holding {
            screen.tap("Check for updates")
            screen.waitFor("Checking…")
        }
        screen.waitFor("1.5.0 is out. The card is on Home.")
        assertTrue(screen.shows("Check for updates"))
    }
}
