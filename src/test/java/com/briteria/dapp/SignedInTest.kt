/*
 * Drives each signed-in flow from a fresh launch against the account server. startMain clears the
 * store, seeds a guest and skips onboarding. The flows then pair with a code, sign in with Google
 * or follow a connect link, and check the screen, the repo's state and the server's books. Every
 * wait turns the main looper, because the app's collectors run on Main. Toasts are recorded as
 * they are emitted, because they may be gone from the screen before a check runs.
 */
package com.briteria.dapp

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.SemanticsActions
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.briteria.dapp.data.Session
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.Shadows.shadowOf
import stubs.google.GoogleSignInStandIn

/** The signed-in jobs, each from the app's start against the account server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")   // a phone-sized screen, so the sign-in screen's pairing card is on it
class SignedInTest {
    companion object {
        /**
         * Runs once for the class, before the first test touches the server.
         */
        @BeforeClass @JvmStatic fun up() = ServerStandIn.pointApp()
    }
    private val server get() = ServerStandIn.server

    // Effects resume on the test's main thread, as they do on Main in the app.
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    private val repo get() = AppHarness.app.repo
    /**
     * Reads baseUrl before each test and throws the value away; only the access matters.
     */
    @Before fun serve() { server.baseUrl }
    /** The process ends with the test: stop the app's coroutines, so none writes into the next test's store. */
    @After fun end() { AppHarness.app.appScope.cancel(); AppHarness.app.session.let { s -> offMain { s.edit { it.clear() } } } }

    /**
     * Checks the screen once without waiting. The match is on the whole text unless sub asks for a
     * substring.
     */
    private fun has(t: String, sub: Boolean = false) = compose.onAllNodesWithText(t, substring = sub).fetchSemanticsNodes().isNotEmpty()
    /** Waits with the main looper turning, for the app's coroutines on Main (the repo's session collector). */
    private fun until(ms: Long = 15_000, cond: () -> Boolean) = compose.waitUntil(ms) { AppHarness.idle(); cond() }
    /** The app's toasts, as they are raised (each shows for 2.6 s of the test clock, which may run past it). */
    private val toasts = java.util.concurrent.CopyOnWriteArrayList<String>()
    /**
     * Passes if the text was emitted as a toast or is still on screen. For example, with sub,
     * "Dante Reeves. Serial" matches a toast that goes on to name the serial.
     */
    private fun toast(t: String, sub: Boolean = false) = see(t, sub) { toasts.any { if (sub) t in it else it == t } }
    /**
     * Fails the test through waitUntil if neither the text nor the extra condition appears within
     * the default 15 s.
     */
    private fun see(t: String, sub: Boolean = false, or: () -> Boolean = { false }) = until { or() || has(t, sub) }
    private fun tap(t: String, sub: Boolean = false) {
        // Waiting first keeps onFirst from running on an empty node list.
        see(t, sub)
        // Clicked the way accessibility does, so the floating tab bar can't take the touch.
        compose.onAllNodesWithText(t, substring = sub).onFirst().performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * Runs [block] off the main thread while the main looper turns: DataStore runs an edit in the caller's
     * context, so a runBlocking holding the main thread would deadlock against the app's own edits on Main.
     */
    private fun <T> offMain(block: suspend () -> T): T {
        // The IO dispatcher keeps the block from ever running on the main thread.
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        val end = System.currentTimeMillis() + 10_000
        // The main looper is idled every 5 ms for up to 10 s. If the job is still running after
        // that, runBlocking waits for it without the looper turning.
        while (!job.isCompleted && System.currentTimeMillis() < end) { AppHarness.idle(); Thread.sleep(5) }
        return runBlocking { job.await() }
    }
    /** A fresh install past onboarding, opened to Home. */
    private fun startMain(): ActivityScenario<MainActivity> {
        val s = AppHarness.app.session
        // All three edits finish before launch, so the app starts past onboarding with a guest
        // account in the store.
        offMain { s.edit { it.clear() }; s.seedGuestIfNeeded(); s.edit { it[Session.K.onboarded] = true } }
        // The collector starts before the launch, so toasts raised during start-up are recorded
        // too.
        CoroutineScope(Dispatchers.Unconfined).launch { AppHarness.app.repo.toasts.collect { toasts += it } }
        // Moves the test clock 3 s past launch, then waits for Home's DAP ME button.
        return AppHarness.launch().also { compose.mainClock.advanceTimeBy(3000); see("DAP ME") }
    }
    private fun tab(name: String) = compose.onNodeWithContentDescription(name).performClick()
    private fun openSignIn() = startMain().also { tab("You"); tap("Sign in"); see("Pair this phone") }
    private fun type(code: String) = compose.onNode(hasSetTextAction()).performTextInput(code)
    private fun pair(email: String) {
        // Each call asks the server for a new code for the email and waits for the success toast.
        see("Pair this phone"); type(server.issuePairingCode(email)); tap("Pair this phone"); toast("Paired. The console sees this phone now.")
    }
    /**
     * A rotation entry whose id starts with "ud_" comes from the server, which shows the refresh
     * after pairing has landed. The launched scenario is passed back to the caller.
     */
    private fun signInAs(email: String) = openSignIn().also { pair(email); until { repo.rotation.value.any { it.userDapperId.startsWith("ud_") } } }

    @Test fun pairWithTheConsole() {
        openSignIn()
        type("ABC12"); tap("Pair this phone")                       // five characters: nothing happens
        // Idles once so that any response could arrive, then checks the user is still signed out
        // and the pairing card is still showing.
        AppHarness.idle(); assertFalse(repo.authed.value); assertTrue(has("Pair this phone"))
        // The field now holds ABC129, six characters, so the code is sent and the server rejects
        // it.
        type("9"); tap("Pair this phone"); toast("That code didn't take.")
        assertFalse(repo.authed.value)
        // Clears the rejected code, so pair types into an empty field.
        compose.onNode(hasSetTextAction()).performTextClearance()
        pair("pair@stand-in.local")
        assertTrue(repo.authed.value)
        tab("You"); see("Synced. The rotation follows you."); see("@pair")
    }

    @Test fun googleSignIn() {
        openSignIn()
        // Installed once the sign-in screen is open and before the Google button is tapped.
        GoogleSignInStandIn.install(AppHarness.app)
        tap("Sign in with Google"); toast("Synced. Welcome back.")
        assertEquals("googleplayer", repo.user.value?.handle)
        tab("You"); see("@googleplayer"); see("Synced. The rotation follows you.")
    }

    @Test fun googleSignInWithNoCredentialOpensThePortal() {
        // With the credential service reported as unavailable, Google sign-in ends with a browser
        // view of the portal instead of a session.
        openSignIn(); ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        tap("Sign in with Google"); toast("Finishing on portal.example.", sub = true)
        val started = shadowOf(AppHarness.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse("https://portal.example/app/connect/"), started.data)
        assertFalse(repo.authed.value)
    }

    @Test fun signedInRefreshFillsTheAppFromTheServer() {
        // The 1000 granted here plus the 500 welcome points give the 1500 checked below.
        server.grantPoints("fill@stand-in.local", 1000)
        signInAs("fill@stand-in.local")
        // Waits until the catalog holds a row with a server id, not only local rows.
        until { repo.catalog.value.any { it.serverId == "dpr_benji-cole" } }
        assertEquals(listOf("andre-rollins"), repo.rotation.value.map { it.dapper.slug })
        assertEquals(1500L, repo.points.value)
        assertEquals(1, repo.unread.value)                          // the welcome notice
        assertTrue(repo.dropStatus.value.ready)
        val cat = repo.catalog.value.associateBy { it.slug }
        assertEquals(1, cat.getValue("andre-rollins").ownedCopies)   // server rows...
        assertEquals("vaulted", cat.getValue("patrice-oneal").status) // ...plus the local vaulted piece
        assertEquals(setOf("andre-rollins", "dante-reeves", "nia-brooks", "damon-bricks-banks", "benji-cole", "patrice-oneal"), cat.keys)
        tab("You"); see("@fill"); see("Synced. The rotation follows you."); see("1,500 pts")
    }

    @Test fun signedInActionsGoToTheServer() {
        val me = "acts@stand-in.local"
        server.grantPoints(me, 3000)
        signInAs(me)
        // 3000 granted plus 500 welcome points plus the 25 for checking in gives 3525 on the
        // server.
        tab("dapp."); tap("Check in  +25"); toast("+25. Day 1."); see("Counted today.")
        assertEquals(3525L, server.points(me))
        tab("Store"); tap("Dante Reeves"); tap("Add · 2,700 pts"); toast("Dante Reeves. Serial", sub = true)
        tap("Put on deck"); toast("Dante Reeves is on deck."); see("On deck now")
        assertEquals("dante-reeves", repo.onDeck?.dapper?.slug)
        compose.onAllNodesWithContentDescription("Back").onFirst().performClick()
        tab("Roster"); tap("Open it"); see("Take it"); tap("Take it")
        tap("Run it back · 250 pts"); see("Take it"); tap("Take it")
        // 3525 minus 2700 for the store piece is 825, and one 250-point run-back leaves 575.
        until { repo.points.value == 575L }
        server.grantPoints(me, -500)                                 // the phone still shows 575
        // The server holds 575 − 500 = 75, below the 250 price, so it refuses even though the
        // phone still shows 575.
        tap("Run it back · 250 pts"); toast("Not enough points.")
        assertEquals(75L, server.points(me))
    }

    @Test fun tradeBuysFromTheMarket() {
        server.grantPoints("trade@stand-in.local", 5000)
        // Signs in from Trade's own prompt instead of the You tab.
        startMain(); tab("Trade"); see("Sign in to trade"); tap("I have an account")
        pair("trade@stand-in.local")
        see("Nia Brooks"); see("Dante Reeves"); see("Andre Rollins")
        tap("Buy"); see("Confirm"); tap("Confirm")
        // The bought listing leaves the market while the others stay.
        until { !has("Nia Brooks") }
        assertTrue(has("Dante Reeves"))
        // 5000 granted plus the 500 welcome points leaves 2200, so the purchase cost 3300.
        assertEquals(2200L, server.points("trade@stand-in.local"))
    }

    @Test fun walletRecordsAndNotificationsReadTheServer() {
        signInAs("books@stand-in.local")
        assertEquals(1, repo.unread.value)
        tab("dapp."); compose.onNodeWithContentDescription("Notifications").performClick(); see("Welcome in.")
        compose.onAllNodesWithContentDescription("Back").onFirst().performClick()
        // Leaving the notifications screen marks the welcome notice read.
        until { repo.unread.value == 0 }
        tab("You"); tap("Wallet"); see("Welcome points."); see("+500")
        compose.onAllNodesWithContentDescription("Back").onFirst().performClick()
        tap("Records"); see("STANDING"); see("Opened the box")
    }

    @Test fun heartbeatAndTelemetryReachTheServer() {
        val me = "beat@stand-in.local"
        signInAs(me)
        val scenario = AppHarness.launch()                            // the app comes back to the front
        until { server.heartbeats(me) >= 1 }
        // The heartbeat fields are JSON values whose toString keeps the quotes, so they are
        // trimmed before comparing.
        assertEquals("1.3.0", server.lastHeartbeat(me)?.get("app_version")?.toString()?.trim('"'))
        scenario.close()
        // Waits until the server has logged both the pairing event and the app-open event.
        until { server.telemetryEvents().map { it["kind"].toString().trim('"') }.containsAll(listOf("device_paired", "app_open")) }
    }

    @Test fun signOutReturnsTheGuestRotation() {
        val me = "out@stand-in.local"
        server.grantPoints(me, 1000)
        val app = signInAs(me)
        // 1000 granted plus the 500 welcome points gives 1500. Settings shows the account's email
        // before signing out.
        tab("You"); see("1,500 pts"); tap("Settings"); see(me); tap("Sign out")
        toast("Signed out. The rotation stays local.")
        until { !repo.authed.value }
        // After sign-out the rotation falls back to the two local guest pieces.
        until { repo.rotation.value.map { it.dapper.slug }.toSet() == setOf("andre-rollins", "benji-cole") }
        assertEquals(500L, repo.points.value)
        // Again from the sign-in screen, signed in there by the console's pairing link.
        compose.onAllNodesWithContentDescription("Back").onFirst().performClick()
        tap("Sign in"); see("Pair this phone")
        // Builds a connect link that carries a new pairing code and hands it to the running
        // activity as a new intent.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("dappmeup://connect?code=" + server.issuePairingCode(me)))
        app.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, link) }
        // Accepts the confirmation dialog that the link raises.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        toast("Connected. The console sees this phone now."); see("You're signed in")
        // Clears the recorded toasts once the server rotation is back, so the check below counts
        // only what sign-out raises.
        until { repo.rotation.value.any { it.userDapperId.startsWith("ud_") } }; toasts.clear()
        tap("Sign out"); until { !repo.authed.value && toasts.isNotEmpty() }
        // Moves the clock 500 ms, so a second sign-out toast would have time to arrive before the
        // list is checked for exactly one.
        compose.mainClock.advanceTimeBy(500)
        assertEquals(listOf("Signed out. The rotation stays local."), toasts)
        // The balance returns to the guest's 500 after the second sign-out as well.
        assertEquals(500L, repo.points.value)
    }
}
