/*
 * Covers how MainActivity routes the user: onboarding on first launch, tabs and Back, the toast
 * overlay, intents for quick daps, tabs, shortcuts and pairing links, shake-to-dap, and session
 * telemetry. ServerStandIn.pointApp() runs once before the class, and tests that sign in sign out
 * again because the session store outlives each test. Store work runs through settle(), which runs
 * the block on IO while the test thread keeps turning the main looper. install() resets the store,
 * retrying while an earlier test's refresh writes a token back. Intents reach the running activity
 * through deliver(), the way a singleTask activity receives them.
 */
package com.briteria.dapp

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performScrollTo
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import com.briteria.dapp.data.Session
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystemClock
import org.xmlpull.v1.XmlPullParser
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = AppHarness.app

    companion object {
        /**
         * Runs once before any test, pointing the app at the server these tests query.
         */
        @JvmStatic @BeforeClass fun pointAppAtServer() = ServerStandIn.pointApp()
    }
    /**
     * A getter, so every read returns ServerStandIn's current server.
     */
    private val server get() = ServerStandIn.server

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /** Waits with the main looper turning, so the app's Main-dispatched coroutines run too. */
    private fun until(ms: Long = 15_000, cond: () -> Boolean) = try { compose.waitUntil(ms) { AppHarness.idle(); cond() } } catch (e: Throwable) {
        // On timeout the semantics tree is printed and the failure is rethrown, so a stuck wait
        // shows what was on screen.
        println("DEBUG tree:\n" + runCatching { compose.onRoot().printToString() }.getOrElse { it.toString() }); throw e }
    private fun waitFor(text: String) = until { shows(text) }
    private fun tap(text: String) {
        waitFor(text)
        // Scrolling is tried first and its failure ignored, since not every target sits in a
        // scrollable container.
        compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    }
    /**
     * Moves the Compose clock 2.5 s, past the splash.
     */
    private fun pastSplash() = compose.mainClock.advanceTimeBy(2500)
    /**
     * Runs [block] off the main thread while the main looper keeps turning: DataStore runs an
     * edit's transform in the caller's context, so an app edit launched on Main would deadlock
     * against a runBlocking that holds the main thread.
     */
    private fun <T> settle(block: suspend () -> T): T {
        // The block runs on IO, off the test thread.
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        val until = System.currentTimeMillis() + 10_000
        // Turns the main looper every 5 ms for up to 10 s while the block runs.
        while (!job.isCompleted && System.currentTimeMillis() < until) { AppHarness.idle(); Thread.sleep(5) }
        // Returns the block's result or rethrows its failure.
        return runBlocking { job.await() }
    }
    /**
     * A clean install. The app of an earlier signed-in test may still finish a refresh that writes
     * its token back into the shared store, so clearing repeats until no token comes back.
     */
    private fun install() {
        // At most five rounds of clear, seed and wait.
        repeat(5) {
            settle { app.session.edit { it.clear() }; app.session.seedGuestIfNeeded() }
            // Gives an earlier test's app 300 ms to land a late write before the token check.
            settle { kotlinx.coroutines.delay(300) }
            // A null token means no earlier sign-in wrote back, so the cleared state holds.
            if (prefs()[Session.K.token] == null) {
                // A change made while the app's store collector subscribes can pass it by; one more
                // write, now that it listens, brings it up to date (the seeded roster included).
                settle { app.session.edit { it[Session.K.installId] = "install-${System.nanoTime()}" } }
                // Returns only after the install-id write, so the app's collector has seen the
                // seeded state.
                return
            }
        }
    }

    /** Lets the signed-in app finish refreshing, then signs out so later tests start as guests. */
    private fun signOut() {
        // Waits until the app's points match the server's, which shows its refresh has come back,
        // before signing out.
        until { app.repo.points.value == server.points() }
        // The 300 ms pause lets writes that follow the refresh finish first.
        settle { kotlinx.coroutines.delay(300); app.repo.signOut() }
    }
    private fun prefs() = settle { app.session.snapshot() }

    /** A fresh install that has been through onboarding already, optionally with more settings. */
    private fun onboarded(more: (androidx.datastore.preferences.core.MutablePreferences) -> Unit = {}) {
        install()
        // Sets onboarded after install(), so the app skips onboarding; more adds any extra
        // settings in the same edit.
        settle { app.session.edit { it[Session.K.onboarded] = true; more(it) } }
    }

    /** Hands [intent] to the running activity the way the framework does for a singleTask activity. */
    private fun deliver(s: ActivityScenario<MainActivity>, intent: Intent) =
        s.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent) }

    /**
     * Launches, moves past the splash and waits for Home.
     */
    private fun startAtMain(intent: Intent = Intent()): ActivityScenario<MainActivity> =
        AppHarness.launch(intent).also { pastSplash(); waitFor("DAP ME") }

    /** The launch intent of shortcut [id] in res/xml/shortcuts.xml, as the launcher builds it. */
    private fun shortcut(id: String): Intent {
        // Each "shortcut" start tag sets the id being read; "intent" and "extra" tags count only
        // while that id matches.
        val xml = app.resources.getXml(R.xml.shortcuts)
        var current: String? = null
        var intent: Intent? = null
        while (xml.next() != XmlPullParser.END_DOCUMENT) {
            if (xml.eventType != XmlPullParser.START_TAG) continue
            // Attributes are read in the android namespace, as shortcuts.xml writes them.
            val ns = "http://schemas.android.com/apk/res/android"
            when (xml.name) {
                "shortcut" -> current = xml.getAttributeValue(ns, "shortcutId")
                "intent" -> if (current == id) intent = Intent(xml.getAttributeValue(ns, "action"))
                "extra" -> if (current == id) intent!!.putExtra(xml.getAttributeValue(ns, "name"), xml.getAttributeValue(ns, "value"))
            }
        }
        // The built intent carries only the action and extras, with no target component.
        return intent!!
    }

    private fun playerView(s: ActivityScenario<MainActivity>): PlayerView? {
        // Searches depth-first from the decor view, and the first PlayerView found wins.
        fun find(v: View): PlayerView? = v as? PlayerView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { find(it) }
        var found: PlayerView? = null
        s.onActivity { found = find(it.window.decorView) }
        return found
    }

    /** The dap the playback screen recorded: slug and source of the newest bomb-log entry. */
    private fun lastDap(): Pair<String, String>? = app.repo.bombLog.value.firstOrNull()?.let { it.slug to it.source }
    /**
     * Waits for at least n entries, so an extra dap beyond n doesn't stall the wait.
     */
    private fun waitDaps(n: Int) = until { app.repo.bombLog.value.size >= n }

    @Test fun firstLaunchOnboardsOnceThenGoesStraightToMain() {
        install()
        // The first launch of a fresh install starts on the splash.
        val first = AppHarness.launch()
        compose.onNodeWithText("THE ONLY APP THAT GIVES YOU DAPS").assertExists()
        pastSplash()
        tap("Continue")
        tap("Put Andre on deck")
        tap("Enter dapp.")
        waitFor("DAP ME")
        // Finishing onboarding writes the flag and equips the starter put on deck.
        assertEquals(true, prefs()[Session.K.onboarded])
        assertEquals("andre-rollins", prefs()[Session.K.guestEquipped])
        // Closing the first scenario lets the second launch start anew.
        first.close()

        AppHarness.launch()
        compose.onNodeWithText("THE ONLY APP THAT GIVES YOU DAPS").assertExists()
        pastSplash()
        waitFor("DAP ME")
        // The second launch skips onboarding, so no Continue appears.
        assertFalse(shows("Continue"))
    }

    @Test fun signInOnTheLastOnboardingStepSavesAndOpensSignInAboveMain() {
        install()
        val s = AppHarness.launch()
        pastSplash()
        tap("Continue"); tap("Put Andre on deck")
        tap("Sign in")
        waitFor("Optional. The daps work either way.")
        // Choosing Sign in on the last step still completes onboarding.
        assertEquals(true, prefs()[Session.K.onboarded])
        assertEquals("andre-rollins", prefs()[Session.K.guestEquipped])
        // Back from sign-in lands on Home, which sits below it.
        s.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("DAP ME")
    }

    @Test fun tabsSwitchAndBackReturnsToTheTabAPushedScreenCameFrom() {
        onboarded()
        val s = startAtMain()
        tap("Roster"); waitFor("Signed. On call.")
        tap("Trade"); waitFor("Sign in to trade")
        tap("You"); waitFor("Take the rotation with you.")
        tap("Store"); waitFor("Free & Clear")
        tap("Damon Banks"); waitFor("Specialty")
        // The pushed profile replaces the Store tab's content.
        assertFalse(shows("Free & Clear"))
        s.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // Back returns to the tab the profile was pushed from.
        waitFor("Free & Clear")
        tap("dapp."); waitFor("DAP ME")
    }

    @Test fun toastFloatsOverTheCurrentScreenForAboutTwoAndAHalfSeconds() {
        onboarded()
        startAtMain()
        tap("Store"); waitFor("Free & Clear")
        // Stops automatic frames, so only the advances below measure the toast's lifetime.
        compose.mainClock.autoAdvance = false
        app.repo.toast("Hold that thought.")
        compose.mainClock.advanceTimeBy(500)
        // At 500 ms the toast shows over the Store.
        assertTrue(shows("Hold that thought."))
        assertTrue(shows("Free & Clear"))
        compose.mainClock.advanceTimeBy(1800)
        // At 2300 ms it still shows.
        assertTrue(shows("Hold that thought."))
        compose.mainClock.advanceTimeBy(1200)
        // At 3500 ms it is gone, so it lasts between 2.3 and 3.5 s.
        assertFalse(shows("Hold that thought."))
    }

    @Test fun quickDapIntentsSkipOnboardingAndPlayTheOnDeckDapperOnce() {
        install()
        // A quick-dap launch intent on a fresh install goes straight to playback, with no
        // onboarding.
        val s = AppHarness.launch(Intent().putExtra("dapp_action", "dap_now").putExtra("dapp_source", "widget"))
        pastSplash()
        waitDaps(1)
        // The launch intent's source extra becomes the dap's logged source.
        assertEquals("andre-rollins" to "widget", lastDap())
        val player = playerView(s)!!
        s.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("DAP ME")
        AppHarness.idle()
        // Back did not replay the dap.
        assertEquals(1, app.repo.bombLog.value.size)
        assertFalse(shows("Continue"))
        // The left screen's view lets go of the shared player.
        assertNull(player.player)
        // A rotation recreates the activity with its launch intent, which was handled already.
        s.recreate()
        // The recreated activity returns to Home without a new dap.
        waitFor("DAP ME")
        AppHarness.idle(); compose.waitForIdle()
        // Still one entry after recreation.
        assertEquals(1, app.repo.bombLog.value.size)

        // The DappApp extra constants, delivered as a new intent, give the same quick dap with
        // their own source.
        deliver(s, Intent().putExtra(DappApp.EXTRA_QUICK_DAP, true)
            .putExtra(DappApp.EXTRA_QUICK_DAP_SOURCE, "notification"))
        waitDaps(2)
        assertEquals("andre-rollins" to "notification", lastDap())
        s.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("DAP ME")

        // The dap_now shortcut, built from shortcuts.xml as the launcher would, is logged as
        // "manual".
        deliver(s, shortcut("dap_now"))
        waitDaps(3)
        assertEquals("andre-rollins" to "manual", lastDap())
    }

    @Test fun tabIntentsSwitchTabsAndUnknownOnesChangeNothing() {
        onboarded()
        // A dapp_tab extra on the launch intent opens that tab after the splash.
        val s = AppHarness.launch(Intent().putExtra("dapp_tab", "store"))
        pastSplash()
        waitFor("Free & Clear")
        // The DappApp extra constants do the same through a new intent.
        deliver(s, Intent().putExtra(DappApp.EXTRA_NAVIGATE_TO_TAB, true).putExtra(DappApp.EXTRA_TAB_TARGET, "trade"))
        waitFor("Sign in to trade")
        deliver(s, Intent().putExtra("dapp_tab", "lobby"))
        AppHarness.idle(); compose.waitForIdle()
        // An unknown tab name leaves the current tab showing.
        assertTrue(shows("Sign in to trade"))
        deliver(s, Intent().putExtra("dapp_tab", "you"))
        waitFor("Take the rotation with you.")
        deliver(s, shortcut("drops"))
        // The drops shortcut opens the Roster tab.
        waitFor("Signed. On call.")
    }

    private fun pairingLink(code: String) = Intent(Intent.ACTION_VIEW, Uri.parse("dappmeup://connect?code=$code"))

    @Test fun pairingLinkAsksThenConnectsThroughTheServer() {
        onboarded()
        // The server issues the code the app must send back.
        val code = server.issuePairingCode()
        // Lower case, a dash and a space, and one character too many, as a hand-typed link has.
        val messy = code.lowercase().let { it.take(2) + "-" + it.substring(2, 4) + " " + it.substring(4) + "9" }
        // For a code ABCDEF the link carries ab-cd ef9, yet the dialog must show the code as
        // issued, so the app restores that form.
        startAtMain(pairingLink(messy))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Connect to console?", shadowOf(dialog).title)
        assertTrue(shadowOf(dialog).message.contains(code))
        // Confirming pairs with the server; authed turns true once the server answers.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { app.repo.authed.value }
        waitFor("Connected. The console sees this phone now.")
        // Signs out so later tests start as guests.
        signOut()
    }

    @Test fun pairingCancelDoesNothingAndShortCodesGetNoPrompt() {
        onboarded()
        val s = startAtMain(pairingLink("ab-12 cd"))
        // "ab-12 cd" has six characters once the dash and space are dropped, and it still prompts;
        // cancelling leaves the app signed out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        AppHarness.idle()
        assertFalse(app.repo.authed.value)
        // Clears the last dialog so that any new one can be told apart.
        ShadowAlertDialog.reset()
        s.recreate()
        AppHarness.idle()
        // Recreation doesn't prompt again for the link already handled.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        deliver(s, pairingLink("ab-12 c"))
        // "ab-12 c" is one character shorter and gets no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    /**
     * The SensorManager shadow, fetched anew on each read.
     */
    private val sensors get() = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
    /**
     * Sends one accelerometer reading of (30, 5, 9.8) to every registered listener.
     */
    private fun jolt() = sensors.sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
            .setValues(floatArrayOf(30f, 5f, 9.8f)).build()
    )

    @Test fun twoJoltsWithShakeToDapOnPlayTheOnDeckDapper() {
        // The accelerometer must exist for the app to register a listener.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        onboarded { it[Session.K.shakeToDap] = true }
        startAtMain()
        // The listener registers only after the app reads the setting, so the test waits for it.
        until { sensors.listeners.isNotEmpty() }
        // Two jolts 200 ms apart in real time make a shake.
        jolt(); Thread.sleep(200); jolt()
        waitDaps(1)
        assertEquals("andre-rollins" to "manual", lastDap())
    }

    @Test fun shakeOffListensToNothingAndFarApartJoltsDoNotDap() {
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        onboarded()
        startAtMain()
        // With shakeToDap unset, nothing listens.
        assertTrue(sensors.listeners.isEmpty())
        settle { app.session.edit { it[Session.K.shakeToDap] = true } }
        until { sensors.listeners.isNotEmpty() }
        // Jolts 700 ms apart are too far apart to count as one shake.
        jolt(); Thread.sleep(700); jolt()
        AppHarness.idle(); compose.waitForIdle()
        assertTrue(app.repo.bombLog.value.isEmpty())
        settle { app.session.edit { it[Session.K.shakeToDap] = false } }
        // Turning the setting off unregisters the listener.
        until { sensors.listeners.isEmpty() }
    }

    /**
     * The telemetry kinds recorded since index [from], in order.
     */
    private fun kinds(from: Int) = server.telemetryEvents().drop(from).map { it["kind"]!!.jsonPrimitive.content }

    @Test fun sessionStartLogsAppOpenRefreshesAndStopLogsWholeSeconds() {
        onboarded()
        // The app scope's Job, whose children are the coroutines it runs.
        val jobs = app.appScope.coroutineContext[kotlinx.coroutines.Job]!!
        // The child count at rest, used to tell when the pairing's work has finished.
        val resting = jobs.children.count()
        // Signed in first, so telemetry reaches the server stand-in; then the console grants points
        // once the pairing's own refresh is done (it must not land after the start's).
        assertNull(settle { app.repo.pairWithCode(server.issuePairingCode(), "Robo", "1.3.0") })
        // Waits for the pairing's refresh to land and for the scope to return to its resting child
        // count.
        until { app.repo.points.value == server.points() && jobs.children.count() <= resting }
        // The points are granted after that refresh, so only the refresh on start picks them up.
        server.grantPoints(amount = 250)
        val before = server.telemetryEvents().size
        val s = startAtMain()
        // app_open is sent when the session starts.
        until { "app_open" in kinds(before) }
        until { app.repo.points.value == server.points() }
        // 2.6 s of system clock pass between start and stop.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2600))
        // Moving to CREATED stops the activity, which ends the session.
        s.moveToState(Lifecycle.State.CREATED)
        until { "session_end" in kinds(before) }
        val end = server.telemetryEvents().drop(before).last { it["kind"]!!.jsonPrimitive.content == "session_end" }
        // 2600 ms is reported in whole seconds as "2".
        assertEquals("2", end["meta"]!!.jsonObject["seconds"]!!.jsonPrimitive.content)
        signOut()
    }
}
