/*
 * Exercises the signed-out guest economy and playback against the local session store: the seeded
 * starters and points, check-ins, daps, weekly drops, point purchases, and the wallet and records
 * screens. Compose runs on a StandardTestDispatcher with autoAdvance off, so time moves only
 * through tick(), which advances the Compose clock and Robolectric's main looper together. Store
 * reads and writes go through offMain, so the app's own edits, which run on Main, can finish while
 * the test waits. Each test begins with startMain(), which resets and seeds the store, marks
 * onboarding done, applies any extra settings, launches and waits for Home. The tests then assert
 * both on screen text and on the decoded store.
 */
package com.briteria.dapp

import android.content.Intent
import android.os.VibratorManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.datastore.preferences.core.Preferences
import com.briteria.dapp.data.Session.K
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowVibrator

/**
 * Runs store work off the main thread while the main looper keeps turning: the app's own
 * DataStore edits run their transforms on Main, so blocking Main on an edit would deadlock.
 */
internal fun <T> offMain(block: suspend () -> T): T {
    // Completed from the worker thread with either the block's value or its failure.
    val f = CompletableFuture<T>()
    Thread { runCatching { runBlocking { block() } }.fold({ f.complete(it) }, { f.completeExceptionally(it) }) }.start()
    // Polls every 2 ms and turns the main looper each time, so Main-dispatched store work that the
    // block waits on can run.
    while (!f.isDone) { AppHarness.idle(); Thread.sleep(2) }
    // The worker's exception arrives wrapped in ExecutionException; rethrowing its cause hands the
    // test the block's own failure.
    return try { f.get() } catch (e: ExecutionException) { throw e.cause!! }
}

/** AppHarness.freshInstall done off the main thread, then its start-up writes (the install id) let land. */
internal fun settledInstall() {
    val session = AppHarness.app.session
    // Empties the store and seeds the guest again, so each test starts from a first-run state.
    offMain { session.edit { it.clear() }; session.seedGuestIfNeeded() }
    val until = System.currentTimeMillis() + 3000
    // Polls for up to 3 seconds for the install id to appear, then carries on whether or not it
    // did.
    while (offMain { AppHarness.app.session.snapshot()[K.installId] } == null && System.currentTimeMillis() < until) Thread.sleep(10)
}

/** A screen tall enough that the roster, store and profile lists are whole on it, with no scrolling. */
private const val TALL = "w411dp-h3000dp"

@RunWith(RobolectricTestRunner::class)
class GuestTest {
    /**
     * Effects run on a StandardTestDispatcher so they resume on the main thread as on a device
     * (ExoPlayer and navigation are bound to it); the clock is driven by hand, with Robolectric's
     * main looper, so ExoPlayer's clock moves too.
     */
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    /**
     * A getter, so each read returns the holder's current player.
     */
    private val player get() = app.playerHolder.player
    /**
     * Kotlin's toString() on a null Uri gives "null", so with nothing loaded the comparisons fail
     * rather than throw.
     */
    private fun uri() = player.currentMediaItem?.localConfiguration?.uri.toString()
    private fun tick() {
        // Compose time and main looper time each move 100 ms, so frames and the looper-driven
        // player clock stay in step; the 5 ms real sleep lets worker threads progress.
        compose.mainClock.advanceTimeBy(100)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        Thread.sleep(5)
    }
    /**
     * Eight ticks, which is 800 ms of test time.
     */
    private fun settle() = repeat(8) { tick() }
    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        // The deadline is 20 seconds of wall-clock time; each failed check moves test time on by
        // one tick.
        while (!cond()) { check(System.currentTimeMillis() < end) { "timed out waiting for $what" }; tick() }
    }
    private val app get() = AppHarness.app
    private val session get() = app.session

    private fun snap(): Preferences = offMain { session.snapshot() }
    private fun edit(block: (androidx.datastore.preferences.core.MutablePreferences) -> Unit) = offMain { session.edit(block) }
    /**
     * With sub set to true, the text may be only part of a node's text.
     */
    private fun has(t: String, sub: Boolean = false) = compose.onAllNodesWithText(t, substring = sub).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(t: String, sub: Boolean = false) = until(t) { has(t, sub) }
    /** Taps a text through its click action, or by touch (lifted clear of the floating tab bar) where it has none. */
    private fun click(t: String) {
        settle()
        val node = compose.onNodeWithText(t)
        // A node that has a click action is clicked through that action, which an overlapping view
        // cannot intercept.
        if (SemanticsActions.OnClick in node.fetchSemanticsNode().config) { node.performSemanticsAction(SemanticsActions.OnClick); settle(); return }
        val root = compose.onRoot().fetchSemanticsNode().size.height
        val bottom = node.fetchSemanticsNode().boundsInRoot.bottom
        // Otherwise a real touch is needed. A target whose bottom is below 60% of the screen
        // height is first scrolled by its bottom minus half that height. For example, with a 2000
        // px root and a 1500 px bottom (above the 1200 px threshold), it scrolls 500 px, leaving
        // the bottom near the middle.
        if (bottom > root * 0.6f && compose.onAllNodes(hasScrollAction()).fetchSemanticsNodes().isNotEmpty()) compose.onAllNodes(hasScrollAction()).onFirst()
            .performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, bottom - root * 0.5f) }
        node.performClick(); settle()
    }
    private fun tab(name: String) { compose.onNodeWithContentDescription(name).performClick(); settle() }
    private fun back() { compose.onNodeWithContentDescription("Back").performSemanticsAction(SemanticsActions.OnClick); settle() }
    private fun toBottom() = compose.onAllNodes(hasScrollAction()).onFirst()
        .performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 5000f) }

    /** From the app's start to Home, as after onboarding. */
    private fun startMain(before: (androidx.datastore.preferences.core.MutablePreferences) -> Unit = {}) {
        settledInstall()
        edit { it[K.onboarded] = true; before(it) }
        // From here on, time moves only through tick(), so animations and playback progress in
        // step with the test's loops.
        compose.mainClock.autoAdvance = false
        AppHarness.launch()
        until("home") { has("DAP ME") }
    }

    @Test fun firstRunSeedsTheGuestAndHomeShowsIt() {
        startMain()
        // 500 is the seeded guest balance.
        waitFor("500")
        compose.onNodeWithText("Andre Rollins").assertExists()
        val p = snap()
        // The seed owns the two starters in this order and equips the first.
        assertEquals(listOf("andre-rollins", "benji-cole"), session.decodeOwned(p).map { it.slug })
        assertEquals("andre-rollins", p[K.guestEquipped])
        // The ledger holds only the welcome grant.
        assertEquals(listOf(500L to "Welcome to the rotation."), session.decodeLedger(p).map { it.delta to it.note })
    }

    @Test fun checkInOnHomePaysAndIsCountedToday() {
        startMain()
        toBottom(); settle()
        // The check-in control sits at the foot of Home, so the test scrolls there first.
        compose.onNodeWithText("Check in", substring = true).performClick(); settle()
        waitFor("Counted today.")
        // The seeded 500 plus 25 for day 1 gives 525.
        waitFor("525")
        compose.onNodeWithText("Day 1").assertExists()
        // first() is the newest ledger entry.
        assertEquals(25L to "Day 1.", session.decodeLedger(snap()).first().let { it.delta to it.note })
    }

    @Test fun notificationsSignedOutShowsItsEmptyState() {
        startMain()
        compose.onNodeWithContentDescription("Notifications").performClick(); settle()
        waitFor("Sign in to receive notices.")
    }

    @Test fun dapMePlaysTheOnDeckClipCountsItAndOffersARunBack() {
        startMain()
        click("DAP ME")
        // dapsServed is written only once the dap is counted, so the assertions below run after
        // it.
        until("the dap to count") { snap()[K.dapsServed] == 1 }
        assertEquals("asset:///dappers/andre-rollins.mp4", uri())
        // An ordinary dap plays at full volume; the silent dap later plays at 0.
        assertEquals(1f, player.volume)
        val vib = Shadow.extract<ShadowVibrator>(app.getSystemService(VibratorManager::class.java)!!.defaultVibrator)
        assertEquals(listOf(0L, 30L, 80L, 30L), vib.pattern.toList()) // tier b: two even strikes
        val p = snap()
        // A tapped dap is logged with "manual" as its source and is counted per slug.
        assertEquals(listOf("andre-rollins" to "manual"), session.decodeBombLog(p).map { it.slug to it.source })
        assertEquals(mapOf("andre-rollins" to 1), session.decodeServedBySlug(p))
        // The label includes the player state and error, so a timeout shows why the clip never
        // ended.
        until("the clip to end (state ${player.playbackState}, ${player.playerError})") { has("Run it back") }
        click("Run it back")
        // The run-back counts as a second dap.
        until("the replay to count") { snap()[K.dapsServed] == 2 }
        until("the replay to end") { has("Print the receipt") }
        click("Print the receipt")
        // The receipt starts a chooser whose EXTRA_INTENT carries the ACTION_SEND with the text.
        val chooser = shadowOf(app).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The count in the text is 2: the first dap plus the run-back.
        assertEquals("Dapped up by Andre Rollins. Daps served: 2. — dapp.", send.getStringExtra(Intent.EXTRA_TEXT))
        click("Done")
        until("home") { has("DAP ME") }
        // Silent dap plays muted.
        offMain { session.edit { it[K.silentDap] = true } }
        // With silentDap set, this dap counts as the third and plays at volume 0.
        click("DAP ME")
        until("the silent dap") { snap()[K.dapsServed] == 3 }
        assertEquals(0f, player.volume)
    }

    @Config(qualifiers = TALL)
    @Test fun weeklyDropOpensFreeThenRunsBackForPoints() {
        startMain()
        tab("Roster")
        click("Open it")
        waitFor("Take it")
        val got = session.decodeOwned(snap()).last()
        // A weekly drop costs nothing and is recorded with via set to "drop".
        assertEquals("drop", got.via)
        assertTrue(has("№ ${got.serial}"))
        click("Take it")
        // Taking the drop stamps the time of the last weekly drop.
        assertTrue((snap()[K.guestLastWeeklyDrop] ?: 0L) > 0L)
        // Just under a week remains until the next box.
        waitFor("Next box in 6d 23h.")
        click("Run it back · 250 pts"); waitFor("Take it"); click("Take it")
        click("Run it back · 250 pts"); waitFor("Take it"); click("Take it")
        // The seeded 500 points minus two run-backs at 250 each leaves 0; two starters, one drop
        // and two run-backs make 5 owned.
        assertEquals(0L, snap()[K.guestPoints]); assertEquals(5, session.decodeOwned(snap()).size)
        click("Run it back · 250 pts"); waitFor("Not enough points.")
        // A refused run-back adds no copy.
        assertEquals(5, session.decodeOwned(snap()).size)
    }

    @Config(qualifiers = TALL)
    @Test fun rosterShelvesInThreesAndPutsOneOnDeck() {
        // Four owned: the two starters and two drops, each with its serial.
        startMain { it[K.guestOwned] = """[{"slug":"andre-rollins","serial":101,"via":"starter"},{"slug":"benji-cole","serial":102,"via":"starter"},{"slug":"nia-brooks","serial":5,"via":"drop"},{"slug":"dante-reeves","serial":6,"via":"drop"}]""" }
        tab("Roster")
        waitFor("ON THE BOOKS · 4")
        val top = { n: String -> compose.onNodeWithText(n).fetchSemanticsNode().boundsInRoot.top }
        // Shelves hold three, so the first and third owned share a row.
        assertEquals(top("Andre Rollins"), top("Nia Brooks"))
        // The fourth starts the next row.
        assertTrue(top("Dante Reeves") > top("Nia Brooks"))
        click("Benji Cole")
        waitFor("Put on deck"); click("Put on deck")
        waitFor("Benji Cole is on deck.")
        // Putting a dapper on deck writes its slug to the store as equipped.
        assertEquals("benji-cole", snap()[K.guestEquipped])
        back()
        // "dapp." is the Home tab, which shows whoever is on deck.
        tab("dapp.")
        waitFor("Benji Cole")
    }

    @Config(qualifiers = TALL)
    @Test fun storeListsTheTiersAndOpensAProfile() {
        startMain()
        tab("Store")
        waitFor("Damon Banks")
        waitFor("Retired or available by special invitation. View in the app.")
        click("Dante Reeves")
        waitFor("Menswear buyer")
        // At the seeded 500 points, the 2,700-point dapper can't be bought.
        compose.onNodeWithText("Add · 2,700 pts").assertIsNotEnabled()
    }

    @Config(qualifiers = TALL)
    @Test fun profileBuysWithPointsAndIsDisabledWhenShort() {
        // 3000 points, enough for one 2,700-point purchase.
        startMain { it[K.guestPoints] = 3000L }
        tab("Store"); waitFor("Damon Banks"); click("Dante Reeves")
        waitFor("Add · 2,700 pts")
        click("Add · 2,700 pts")
        // The receipt is matched by prefix first, since its serial is known only once the copy is
        // in the store.
        waitFor("Dante Reeves. Serial", sub = true)
        val copy = session.decodeOwned(snap()).last()
        assertEquals("dante-reeves", copy.slug)
        waitFor("Dante Reeves. Serial ${copy.serial}.")
        waitFor("№ ${copy.serial} · via points")
        val p = snap()
        // 3000 minus 2700 leaves 300.
        assertEquals(300L, p[K.guestPoints])
        // The purchase is the newest ledger entry: a debit noted with the dapper's name.
        assertEquals(-2700L to "Dante Reeves.", session.decodeLedger(p).first().let { it.delta to it.note })
        back()
        click("Damon Banks")
        waitFor("Add · 9,800 pts")
        compose.onNodeWithText("Add · 9,800 pts").assertIsNotEnabled()
        // 9,800 minus the 300 held leaves 9,500 short.
        compose.onNodeWithText("You're 9,500 short. Drops are free.").assertExists()
    }

    @Config(qualifiers = TALL)
    @Test fun walletRecordsAndRoyaltyReadLocalData() {
        // An hour before now; the statement is expected to show that moment's weekday.
        val ts = System.currentTimeMillis() - 3_600_000L
        startMain {
            it[K.guestStreak] = 3; it[K.dapsServed] = 2
            // Two bomb-log entries for the same dapper, one automatic and one manual.
            it[K.bombLog] = """[{"ts":$ts,"slug":"nia-brooks","name":"Nia Brooks","source":"auto","room":null},""" +
                """{"ts":$ts,"slug":"nia-brooks","name":"Nia Brooks","source":"manual","room":null}]"""
        }
        // Appended after launch, so it becomes the newest ledger entry.
        offMain { session.appendLedger(-250, "Ran it back.", 250) }
        // Tapping the balance opens the wallet.
        waitFor("250"); click("250")
        waitFor("250 points")
        compose.onNodeWithText("Ran it back.").assertExists(); compose.onNodeWithText("-250").assertExists()
        compose.onNodeWithText("Welcome to the rotation.").assertExists(); compose.onNodeWithText("+500").assertExists()
        // Newest first: the run-back sits above the welcome grant.
        assertTrue(compose.onNodeWithText("Ran it back.").fetchSemanticsNode().boundsInRoot.top <
            compose.onNodeWithText("Welcome to the rotation.").fetchSemanticsNode().boundsInRoot.top)
        back()
        tab("You"); waitFor("Records"); click("Records")
        waitFor("Daps served"); compose.onNodeWithText("2").assertExists()
        // The seeded streak of 3 appears twice on Records as "3d".
        assertEquals(2, compose.onAllNodesWithText("3d").fetchSemanticsNodes().size)
        waitFor("Nia Brooks bombed you")
        back()
        click("Royalty statement")
        waitFor("Daps rendered")
        compose.onNodeWithText("+250").assertExists()
        compose.onNodeWithText("3d").assertExists()
        // The weekday is formatted with Locale.US from the same timestamp.
        compose.onNodeWithText(java.text.SimpleDateFormat("EEEE", java.util.Locale.US).format(java.util.Date(ts))).assertExists()
        compose.onNodeWithText("Nia Brooks").assertExists()
        // The two interventions match the two seeded bomb-log entries.
        compose.onNodeWithText("A measured week. 2 interventions", substring = true).assertExists()
    }

    @Config(qualifiers = TALL)
    @Test fun previewFromTheProfilePlaysWithoutCounting() {
        startMain()
        tab("Roster")
        until("roster") { has("Benji Cole") }
        click("Benji Cole")
        until("profile") { has("Preview") }
        click("Preview")
        // A preview loads the dapper's own clip and starts playing it.
        until("preview playback") { uri() == "asset:///dappers/benji-cole.mp4" && player.playWhenReady }
        until("the preview to end") { has("Run it back") }
        click("Run it back")
        // A preview's run-back offers no receipt.
        assertEquals(false, has("Print the receipt"))
        // Gives any late count time to land before the check.
        compose.mainClock.advanceTimeBy(1000)
        // Null means dapsServed was never written, so previews count nothing.
        assertEquals(null, snap()[K.dapsServed])
    }
}
