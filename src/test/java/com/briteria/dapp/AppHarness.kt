package com.briteria.dapp

import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import stubs.server.AccountServer

/** Starts the app the way a user does, from a clean install. */
object AppHarness {
    val app: DappApp get() = ApplicationProvider.getApplicationContext()

    /**
     * The session store is a process-wide singleton, and Robolectric keeps one process for many
     * tests: clear what an earlier test left, as a fresh install would have nothing.
     */
    fun freshInstall() {
        // DataStore runs an edit in the caller's context: blocking the main thread while the app's
        // own edits wait for it would hang, so the edit runs aside while the main loop turns.
        val done = thread { runBlocking { app.session.edit { it.clear() }; app.session.seedGuestIfNeeded() } }
        while (done.isAlive) { idle(); Thread.sleep(5) }
        idle()
    }

    fun launch(intent: Intent = Intent(app, MainActivity::class.java)): ActivityScenario<MainActivity> {
        intent.setClass(app, MainActivity::class.java)
        return ActivityScenario.launch<MainActivity>(intent).also { idle() }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}

/**
 * The account server stand-in of this test JVM (one per test class). The app reads its API base when
 * it is created, before any test code, so the port is fixed at once; the server itself can only start
 * once Robolectric is up (kotlin.random reads android.os.Build), so it starts on first use. It stays
 * up: surefire reruns a failed test in this JVM after the class has ended.
 */
internal object ServerStandIn {
    private val port = java.net.ServerSocket(0).use { it.localPort }
    val server by lazy { AccountServer().start(port) }
    fun pointApp() { System.setProperty("dapp.api.base", "http://127.0.0.1:$port") }
}

/** A test class of the app's screens against this JVM's account server stand-in. */
abstract class ServerScreensTest {
    companion object {
        @JvmStatic @BeforeClass fun pointAppAtServer() = ServerStandIn.pointApp()
    }

    @get:Rule val compose = createEmptyComposeRule()
    internal val screen = Screen(compose)
    internal val server get() = ServerStandIn.server

    @After fun settle() = screen.settle()
}
