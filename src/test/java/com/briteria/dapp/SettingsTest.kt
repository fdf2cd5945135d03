package com.briteria.dapp

import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.test.core.app.ActivityScenario
import com.briteria.dapp.data.Session
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.runBlocking
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.AccountServer

/** Screen helpers shared by the Settings and Booth tests. */
internal class Screen(private val compose: ComposeTestRule) {
    fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    fun waitFor(text: String) = until { shows(text) }
    /** Clicks [text]'s control through its click action: the tab bar overlays the foot of scrolled screens. */
    fun tap(text: String) {
        waitFor(text)
        compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    }
    fun back() = compose.onNodeWithContentDescription("Back").performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Runs [block] off the main thread while the main looper keeps turning: the session store runs
     * an edit's block on the caller's dispatcher, so edits the app queued on the main thread must be
     * able to finish first.
     */
    fun <T> offMain(block: suspend () -> T): T {
        val result = AtomicReference<Result<T>>()
        Thread { result.set(runCatching { runBlocking { block() } }) }.start()
        until { result.get() != null }
        return result.get().getOrThrow()
    }

    /** A fresh install of a returning user (onboarded) opening the app, optionally from [intent]; ends on Home. */
    fun openApp(intent: Intent = Intent()): ActivityScenario<MainActivity> {
        val session = AppHarness.app.session
        offMain { session.edit { it.clear() }; session.seedGuestIfNeeded(); session.edit { it[Session.K.onboarded] = true } }
        // Start-up session work settles first, so the gate reads a quiet store.
        return AppHarness.launch(intent).also { settle(); compose.mainClock.advanceTimeBy(2500); waitFor("DAP ME") }
    }

    /** Waits for [cond] while frames keep coming: a screen's coroutines resume on frames here. */
    fun until(cond: () -> Boolean) {
        repeat(300) { if (cond()) return; compose.mainClock.advanceTimeBy(50); Thread.sleep(20) }
        check(cond())
    }

    fun openYou(item: String) { tap("You"); tap(item) }

    /** Lets edits still queued on the main thread finish before the test ends (the store outlives it). */
    fun settle() {
        val session = AppHarness.app.session
        repeat(2) { offMain { session.edit { } }; compose.mainClock.advanceTimeBy(1000) }
    }
}

/** Settings, updates, the pressings and the manifesto, against the account server stand-in. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val screen = Screen(compose)
    private val app get() = AppHarness.app

    companion object {
        private var port = 0
        private var started: AccountServer? = null
        // Started inside a test: building it before Robolectric sets Android up breaks the class.
        val server: AccountServer get() = started ?: AccountServer().start(port).also { started = it }
        // The app reads its API base when DappApp is created, before each test.
        @JvmStatic @BeforeClass fun startServer() {
            port = java.net.ServerSocket(0).use { it.localPort }
            System.setProperty("dapp.api.base", "http://127.0.0.1:$port")
        }
        @JvmStatic @AfterClass fun stopServer() { System.clearProperty("dapp.api.base"); started?.stop() }
    }

    @After fun settle() = screen.settle()


    /** Holds the server's requests while [block] runs, so in-flight states can be seen. */
    private fun holdingServer(block: () -> Unit) {
        val book = AccountServer::class.java.getDeclaredField("book").apply { isAccessible = true }.get(server)
        synchronized(book) { block() }
    }

    @Test fun checkForUpdatesAsksTheIndexAndHomeShowsTheCard() {
        server.publishRelease(5, "1.4.0", "notes")
        screen.openApp()
        // The check at start found 1.4.0; Later hides its card.
        screen.waitFor("1.4.0 is out")
        screen.tap("Later")
        screen.until { !screen.shows("1.4.0 is out") }
        server.publishRelease(6, "1.5.0", "faster")
        screen.openYou("Settings")
        holdingServer {
            screen.tap("Check for updates")
            compose.onNodeWithText("Checking…").assertExists()
        }
        screen.waitFor("1.5.0 is out. The card is on Home.")
        screen.waitFor("Check for updates")
        screen.back()
        screen.tap("dapp.")
        screen.waitFor("1.5.0 is out")
        compose.onNodeWithText("faster").assertExists()
    }

    @Test fun thePressingsListEveryRelease() {
        server.publishRelease(3, "1.2.0", "Booth")
        screen.openApp()
        screen.openYou("Settings")
        holdingServer {
            screen.tap("The pressings — every release")
            screen.waitFor("TUNING IN…")
        }
        screen.waitFor("1.3.0")
        for (t in listOf("THE CURRENT CUT.", "1.2.0", "BOOTH")) compose.onNodeWithText(t).assertExists()
        screen.back()
        screen.waitFor("Check for updates")
    }

    @Test fun theManifestoOpensFromSettingsAndFromFiveWordmarkTaps() {
        screen.openApp()
        val wordmark = compose.onNode(hasContentDescription("dapp.") and hasText("dapp.").not())
        repeat(4) { wordmark.performSemanticsAction(SemanticsActions.OnClick) }
        assertFalse(screen.shows("The manifesto"))
        wordmark.performSemanticsAction(SemanticsActions.OnClick)
        screen.waitFor("— dapp.")
        screen.back()
        screen.waitFor("DAP ME")
        screen.openYou("Settings")
        screen.tap("The manifesto")
        screen.waitFor("— dapp.")
        screen.back()
        screen.waitFor("Check for updates")
    }
}

/** A releases index with nothing in it, then gone: the quiet and failed answers. */
@RunWith(RobolectricTestRunner::class)
class EmptyReleasesTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val screen = Screen(compose)

    companion object {
        lateinit var index: HttpServer
        @JvmStatic @BeforeClass fun startIndex() {
            index = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
                createContext("/") { ex ->
                    val body = """{"ok":true,"releases":[]}""".toByteArray()
                    ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
                }
                start()
            }
            System.setProperty("dapp.api.base", "http://127.0.0.1:${index.address.port}")
        }
        @JvmStatic @AfterClass fun stopIndex() { System.clearProperty("dapp.api.base"); index.stop(0) }
    }

    @After fun settle() = screen.settle()

    @Test fun noReleaseIsTheLatestCutAndThePressingsSayEmptyThenUnreachable() {
        screen.openApp()
        screen.openYou("Settings")
        screen.tap("Check for updates")
        screen.waitFor("This is the latest cut.")
        screen.tap("The pressings — every release")
        screen.waitFor("THE CATALOG IS EMPTY.")
        screen.back()
        index.stop(0) // nothing listens on the app's port now
        screen.tap("The pressings — every release")
        screen.waitFor("COULDN'T READ THE CATALOG.")
    }
}
