package com.briteria.dapp

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.os.VibratorManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.datastore.preferences.core.MutablePreferences
import androidx.test.core.app.ActivityScenario
import com.briteria.dapp.autodap.AutoDapService
import com.briteria.dapp.autodap.LaughEngine
import com.briteria.dapp.data.LocalCatalog
import com.briteria.dapp.data.Repo
import com.briteria.dapp.data.Session.K
import com.briteria.dapp.data.lenientJson
import java.time.Duration
import java.util.Calendar
import java.util.Random
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSystemClock

/** The phone's microphone as Robolectric's AudioRecord hears it: hops queued by the test. */
internal object Mic : ShadowAudioRecord.AudioRecordSource {
    /**
     * Samples per queued array when no size is given; laugh and silence also take a size, so a
     * whole training take can be fed as one array.
     */
    const val HOP = 7800
    /**
     * Filled by feed on the test thread and read on the engine's thread; cur and pos are touched
     * only under the object's lock.
     */
    private val queue = LinkedBlockingQueue<ShortArray>()
    private var cur = ShortArray(0)
    private var pos = 0

    /**
     * Drops anything an earlier test queued, resets the read position and registers this object as
     * the AudioRecord source.
     */
    fun install() { queue.clear(); cur = ShortArray(0); pos = 0; ShadowAudioRecord.setSource(this) }
    fun feed(hops: List<ShortArray>) = hops.forEach { queue.put(it) }
    /**
     * True only when nothing is queued and the current array is fully read, which lets a test wait
     * until the engine has consumed every fed sample.
     */
    @get:Synchronized val drained get() = queue.isEmpty() && pos >= cur.size

    @Synchronized override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
        // When the current array is used up, this waits up to 100 ms for the next one and returns
        // 0 samples if none comes, so an idle mic yields empty reads rather than blocking forever.
        if (pos >= cur.size) { cur = queue.poll(100, TimeUnit.MILLISECONDS) ?: return 0; pos = 0 }
        // A read never spans two arrays: with 7800 samples left and n of 4096, it copies 4096 and
        // the next read returns the other 3704.
        val k = minOf(n, cur.size - pos)
        System.arraycopy(cur, pos, a, off, k); pos += k
        return k
    }

    /** "Ha" bursts five a second (80 ms of a 300 Hz voice, 120 ms of breath). */
    fun laugh(amp: Double, hops: Int, size: Int = HOP) = List(hops) { h ->
        ShortArray(size) { i -> val t = h * size + i; if (t % 3200 < 1280) (amp * sin(2 * PI * 300 * t / 16000) * 32767).toInt().toShort() else 0 }
    }
    /**
     * Zero-filled arrays. With size 41600, one array is 2.6 s at the 16000 Hz rate used in the
     * laugh formula, which matches the Record button's take length.
     */
    fun silence(hops: Int, size: Int = HOP) = List(hops) { ShortArray(size) }
    /** A room: steady broadband chatter. */
    fun crowd(hops: Int) = Random(7).let { r -> List(hops) { ShortArray(HOP) { (r.nextGaussian() * 0.1 * 32767).toInt().toShort() } } }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp") // a tall phone: the tab bar must not cover Home's Auto Dap switch
class AutoDapTest {
    // Effects resume on the main thread, as on a device (an unconfined one resumes on the store's threads).
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    private val app get() = AppHarness.app
    /**
     * Services built by a test, destroyed in tearDown so that no engine thread outlives its test.
     */
    private val services = mutableListOf<ServiceController<AutoDapService>>()

    companion object {
        /** A v2 profile shaped like the laugh the tests feed. */
        val MATCH = LaughEngine.Profile(2, 3, listOf(0.45, 0.05, 0.008, 0.1, 0.192, 0.15), 0.1, 0.5)

        @BeforeClass @JvmStatic fun pointAppAtServer() = ServerStandIn.pointApp()
    }
    private val server get() = ServerStandIn.server

    @After fun tearDown() {
        services.forEach { it.destroy() }
        if (services.isNotEmpty()) Thread.sleep(400) // the engine thread sees the stop after its read
        // The flag lives on the service's companion object, so it would otherwise carry over into
        // the next test.
        AutoDapService.trainingPause.value = false
        repeat(2) { io { app.session.edit { } } } // no edit may be left waiting on the main looper
    }

    private fun seen(text: String, sub: Boolean = false) = compose.onAllNodesWithText(text, sub).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String, sub: Boolean = false) = compose.waitUntil(15_000) { seen(text, sub) }
    private fun click(text: String) {
        // Scrolling is attempted and any failure is ignored, since a node outside a scrollable
        // container cannot be scrolled to.
        compose.onNodeWithText(text).also { runCatching { it.performScrollTo() } }.performClick(); compose.waitForIdle()
    }
    /**
     * DataStore runs an edit's transform in its caller's context, so edits from the app's main-thread
     * coroutines need the main looper: session work from the test goes through IO while it idles.
     */
    private fun <T> io(block: suspend () -> T): T {
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        until { job.isCompleted }
        // The job has already completed, so runBlocking returns at once with its value or rethrows
        // its failure on the test thread.
        return runBlocking { job.await() }
    }
    private fun prefs() = io { app.session.snapshot() }
    private fun until(ms: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        // Idles the main looper between checks every 20 ms, and fails with "timed out" once ms
        // have passed, 10 seconds by default.
        while (!cond()) { shadowOf(Looper.getMainLooper()).idle(); assertTrue("timed out", System.currentTimeMillis() < end); Thread.sleep(20) }
    }
    private fun mic(granted: Boolean) = if (granted) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        else shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)

    /** AppHarness.freshInstall's clear and seed, run on IO while the main looper idles. */
    private fun freshInstall() {
        io { app.session.edit { it.clear() }; app.session.seedGuestIfNeeded() }
        Mic.install()
    }

    /** A returning user opens the app on Home; optionally signed in by pairing with the console. */
    private fun openHome(signIn: Boolean = false, seed: (MutablePreferences) -> Unit = {}): ActivityScenario<MainActivity> {
        freshInstall()
        // Marks onboarding as done so the launch lands on Home, then applies the test's own seed
        // inside the same edit.
        io { app.session.edit { it[K.onboarded] = true; seed(it) } }
        if (signIn) assertNull(io { app.repo.pairWithCode(server.issuePairingCode(), "test", "1.3.0") })
        return AppHarness.launch().also { waitFor("It knows when it's just you.") }
    }

    private fun openAutoDap() { waitFor("It knows when it's just you."); click("It knows when it's just you."); waitFor("LIVENESS") }

    private fun runStartedService(): ServiceController<AutoDapService> {
        // Takes the next start request the app made and checks that it targets AutoDapService.
        // Robolectric only records the request, so the test builds, creates and starts the service
        // itself.
        val intent = shadowOf(app).nextStartedService
        assertEquals(AutoDapService::class.java.name, intent.component?.className)
        return Robolectric.buildService(AutoDapService::class.java, intent).create().startCommand(0, 1).also { services += it }
    }

    /**
     * With the mic denied, tapping OFF must only ask for the permission, with no flag saved and no
     * service start queued. Once the mic is granted, each arm or disarm saves the flag and starts
     * or stops the service, and back on Home the switch arms in place.
     */
    @Test fun armingAndDisarmingSavesTheFlagStartsTheServiceAndAsksForTheMic() {
        val sc = openHome()
        mic(false)
        compose.onNode(isToggleable()).performScrollTo().performClick()
        waitFor("LIVENESS") // Home opens the Auto Dap screen instead of arming
        click("OFF")
        sc.onActivity { assertTrue(Manifest.permission.RECORD_AUDIO in shadowOf(it).lastRequestedPermission.requestedPermissions) }
        assertNull(prefs()[K.autoEnabled]); assertNull(shadowOf(app).nextStartedService)

        mic(true)
        click("OFF"); waitFor("Armed."); waitFor("ARMED")
        until { prefs()[K.autoEnabled] == true }
        assertEquals(AutoDapService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        click("ARMED"); waitFor("Auto Dap off.")
        until { prefs()[K.autoEnabled] == false }
        assertEquals(AutoDapService::class.java.name, shadowOf(app).nextStoppedService.component?.className)

        sc.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("It knows when it's just you.")
        compose.onNode(isToggleable()).performScrollTo().performClick()
        waitFor("Armed on factory ears. Training tunes it to yours.")
        until { prefs()[K.autoEnabled] == true }
        assertEquals(AutoDapService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test fun earSettingsAreSavedReloadedAndSentToTheAccount() {
        val sc = openHome(signIn = true)
        mic(true)
        openAutoDap(); click("OFF"); waitFor("ARMED")
        // The ten sensitivity steps are the screen's only tap targets without a label.
        val steps = compose.onAllNodes(hasClickAction() and !hasText("", substring = true) and !hasContentDescription("Back"))
        steps.assertCountEquals(10)
        // Index 7 is the eighth step, which the checks below read back as sensitivity 8.
        steps[7].performScrollTo().performClick()
        click("Solo"); click("Quiet hours")
        until { prefs().let { it[K.autoSensitivity] == 8 && it[K.autoRoomMode] == "solo" && it[K.autoQuietHours] == "22:00-08:00" } }
        // The same values must also reach the account with the ear marked enabled, which shows
        // that a signed-in change is sent to the server.
        compose.waitUntil(5_000) {
            runBlocking { app.repo.api.autodapGet().profile }?.let { it.sensitivity == 8 && it.room_mode == "solo" && it.quiet_hours == "22:00-08:00" && it.enabled == 1 } == true
        }
        sc.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        openAutoDap()
        waitFor("22:00–08:00 · it sleeps when you do"); waitFor("8")
    }

    /**
     * Seeds silent dap, sensitivity 7 and a profile that matches the fed laugh. A faint laugh
     * followed by silence must dap: the clip plays at volume 0, the vibrator fires, one dap is
     * counted and two events reach the server. A louder laugh with crowd noise must hold fire.
     */
    @Test fun armedEarDapsOnASoloLaughAndHoldsFireWhenTheRoomLaughs() {
        openHome(signIn = true) {
            it[K.silentDap] = true; it[K.autoSensitivity] = 7
            it[K.laughProfile] = lenientJson.encodeToString(LaughEngine.Profile.serializer(), MATCH)
        }
        mic(true)
        val nm = app.getSystemService(NotificationManager::class.java)!!
        assertNotNull(nm.getNotificationChannel("autodap"))
        openAutoDap(); click("OFF"); waitFor("Armed.") // said once the service is started
        val svc = runStartedService()
        // The service's settings collector applies the saved profile on the main loop before the mic hears anything.
        repeat(25) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertEquals(R.drawable.ic_stat_dap, shadowOf(svc.get()).lastForegroundNotification.smallIcon.resId)
        val vibrator = shadowOf((app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator)
        assertNull(vibrator.pattern)
        val before = server.autodapEvents().size

        ShadowSystemClock.advanceBy(Duration.ofSeconds(6))
        Mic.feed(Mic.laugh(0.05, 2) + Mic.silence(4))
        val onDeck = Repo.pickOnDeck(app.repo.rotation.value)!!.dapper
        waitFor("Solo laugh. ${onDeck.name} dapped for you.")
        waitFor("Laugh confidence 0.00 / 0.11"); waitFor("Real laughs detected — the room is about to amplify.")
        val player = app.playerHolder.player
        assertEquals(LocalCatalog.clipAsset(onDeck.slug), player.currentMediaItem?.localConfiguration?.uri.toString())
        assertTrue(player.playWhenReady); assertEquals(0f, player.volume)
        assertNotNull(vibrator.pattern)
        until { prefs()[K.autoDapsServed] == 1 }
        compose.waitUntil(5_000) { server.autodapEvents().size == before + 2 }
        // Sorting by kind puts the solo_laugh event second, so the pair is taken as index 1 and
        // index 0.
        val (solo, played) = server.autodapEvents().drop(before).sortedBy { it["kind"].toString() }.let { it[1] to it[0] }
        assertEquals("\"solo_laugh\"", solo["kind"].toString())
        assertEquals("\"auto\"", played["source"].toString())
        // The saved profile matches the laugh, so it nudges the confidence up by about 0.1.
        assertEquals(0.78, played["confidence"].toString().toDouble(), 0.02)

        ShadowSystemClock.advanceBy(Duration.ofSeconds(6))
        Mic.feed(Mic.laugh(0.3, 2) + Mic.crowd(4))
        waitFor("The room laughed too. Held fire."); waitFor("A whole room.")
        compose.waitUntil(5_000) { server.autodapEvents().drop(before).any { it["kind"].toString() == "\"held_fire\"" } }
        assertEquals(1, prefs()[K.autoDapsServed])
    }

    /**
     * An old version 1 profile must prompt re-training. A silent take is rejected, each of three
     * laugh takes gets its own line, and the saved profile must be trained for version 2 with
     * three takes, with the training pause lifted afterwards.
     */
    @Test fun trainingTakesThreeTakesFoldsThemAndSavesTheProfile() {
        openHome { it[K.laughProfile] = """{"v":1,"takes":4}""" }
        mic(true)
        openAutoDap(); waitFor("This phone heard itself better than real laughs")
        click("Re-train"); waitFor("TAKE 1 OF 3")
        assertTrue(AutoDapService.trainingPause.value)
        Mic.feed(Mic.silence(1, 41600))
        click("Record · 2.6s"); waitFor("Too quiet. Mean it this time.")
        listOf("Clean take.", "Heard it. Committed.", "That one had history in it.").forEachIndexed { i, line ->
            waitFor("TAKE ${i + 1} OF 3")
            Mic.feed(Mic.laugh(0.3, 1, 41600))
            click("Record · 2.6s"); waitFor(line); click("Next")
        }
        waitFor("Model trained. It knows you now.")
        waitFor("Trained on your laugh"); waitFor("3 takes · Re-train to sharpen it.")
        val saved = lenientJson.decodeFromString(LaughEngine.Profile.serializer(), prefs()[K.laughProfile]!!)
        assertTrue(saved.trainedForV2); assertEquals(3, saved.takes)
        assertFalse(AutoDapService.trainingPause.value)
    }

    /** Service rules: inside quiet hours, or while training holds the mic, nothing daps. */
    @Test fun quietHoursAndTrainingPauseHoldEveryDap() {
        freshInstall(); mic(true)
        // Minutes since midnight. hm wraps and formats them, so at 00:30 now is 30 and hm(now -
        // 60) is hm(-30), which is 1410, or 23:30.
        val now = Calendar.getInstance().let { it[Calendar.HOUR_OF_DAY] * 60 + it[Calendar.MINUTE] }
        fun hm(m: Int) = ((m + 1440) % 1440).let { "%02d:%02d".format(it / 60, it % 60) }
        // A two-hour window centred on now, so the service starts inside quiet hours.
        io { app.session.edit { it[K.autoQuietHours] = "${hm(now - 60)}-${hm(now + 60)}" } }
        // Builds and starts the service directly, without going through the UI.
        Robolectric.buildService(AutoDapService::class.java).create().startCommand(0, 1).also { services += it }
        val servedAt = AutoDapService.lastEventAt.value
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6))
        Mic.feed(Mic.laugh(0.3, 2) + Mic.silence(4))
        // Waits until every sample has been read, then gives the engine time to act: it must stay
        // armed yet serve no dap.
        until { Mic.drained }; Thread.sleep(300); shadowOf(Looper.getMainLooper()).idle()
        assertTrue(AutoDapService.armed.value)
        assertEquals(servedAt, AutoDapService.lastEventAt.value)
        assertNull(prefs()[K.autoDapsServed])

        AutoDapService.trainingPause.value = true
        until { !AutoDapService.armed.value }
        // The quiet window now wraps past midnight and leaves the present out.
        io { app.session.edit { it[K.autoQuietHours] = "${hm(now + 60)}-${hm(now + 1380)}" } }
        // The window now runs from now + 60 to now + 1380, which is now - 60 on the next day, so
        // it covers the other 22 hours.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6))
        Mic.feed(Mic.laugh(0.3, 2) + Mic.silence(4))
        Thread.sleep(500)
        assertFalse(Mic.drained) // the paused ear leaves the mic alone
        // Lifting the pause must let the queued laugh through, giving a new event time and one dap
        // counted.
        AutoDapService.trainingPause.value = false
        until { AutoDapService.lastEventAt.value != servedAt }
        until { prefs()[K.autoDapsServed] == 1 }
    }
}
