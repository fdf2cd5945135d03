package com.briteria.dapp

import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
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
    /** Goes back once a single screen with a Back button is left (the one it came from may still be leaving). */
    fun back() {
        until { compose.onAllNodesWithContentDescription("Back").fetchSemanticsNodes().size == 1 }
        compose.onNodeWithContentDescription("Back").performSemanticsAction(SemanticsActions.OnClick)
    }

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
        // Start-up session work settles first, so the gate reads a quiet store. A change made while the
        // app's store collector subscribes can pass it by: one more write brings it up to date.
        return AppHarness.launch(intent).also {
            settle(); offMain { session.edit { it[Session.K.installId] = "install-${System.nanoTime()}" } }
            compose.mainClock.advanceTimeBy(2500); waitFor("DAP ME")
        }
    }

    /** Waits for [cond] while frames keep coming: a screen's coroutines resume on frames here. */
    fun until(cond: () -> Boolean) {
        repeat(1000) { if (cond()) return; compose.mainClock.advanceTimeBy(50); AppHarness.idle(); Thread.sleep(20) }
        check(cond())
    }

    fun openYou(item: String) { tap("You"); tap(item) }

    /** Lets edits still queued on the main thread finish before the test ends (the store outlives it). */
    fun settle() {
        val session = AppHarness.app.session
        repeat(2) { offMain { session.edit { } }; compose.mainClock.advanceTimeBy(1000) }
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
