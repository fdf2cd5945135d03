package com.briteria.dapp.autodap

import com.briteria.dapp.AppHarness
import com.briteria.dapp.Mic
import com.briteria.dapp.autodap.LaughEngine.Profile
import com.briteria.dapp.autodap.LaughEngine.Verdict
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class LaughEngineTest {
    /** One listening session of the engine on Robolectric's microphone. */
    private inner class Ear(sensitivity: Int, profile: Profile? = null) {
        val states = CopyOnWriteArrayList<LaughEngine.LiveState>()
        val verdicts = CopyOnWriteArrayList<Verdict>()
        val engine = LaughEngine(AppHarness.app, { states += it }, { verdicts += it }).apply {
            this.sensitivity = sensitivity; this.profile = profile; start()
        }
        private fun reads() = states.count { it.listening }

        /** Feeds [hops] and waits until each one has been read and judged. */
        fun hear(hops: List<ShortArray>): List<Verdict> {
            val target = reads() + hops.size
            Mic.feed(hops)
            val end = System.currentTimeMillis() + 10_000
            while (reads() < target) { assertTrue("engine stalled", System.currentTimeMillis() < end); Thread.sleep(10) }
            return verdicts.toList()
        }

        fun close() {
            engine.release()
            val end = System.currentTimeMillis() + 5_000
            while (states.lastOrNull()?.listening != false && System.currentTimeMillis() < end) Thread.sleep(10)
        }
    }

    private val ears = mutableListOf<Ear>()
    private fun ear(sensitivity: Int, profile: Profile? = null) = Ear(sensitivity, profile).also { ears += it }
    private fun advance(ms: Long) = ShadowSystemClock.advanceBy(Duration.ofMillis(ms))
    private fun conf(v: List<Verdict>) = (v.single() as Verdict.SoloLaugh).confidence

    @Before fun setUp() { Mic.install(); advance(6_000) }
    @After fun tearDown() = ears.forEach { it.close() }

    /** Needed score per sensitivity; a single read over it, or two close reads together, trigger. */
    @Test fun sensitivitySetsTheBarAndTwoNearReadsTrigger() {
        val e = ear(5)
        assertEquals(listOf(0.269, 0.269, 0.165, 0.035, 0.035), listOf(0, 1, 5, 10, 11).map { e.engine.sensitivity = it; e.engine.needed() }.map { Math.round(it * 1000) / 1000.0 })
        e.engine.sensitivity = 5
        // Reads of about 0.06, 0.15, 0.14, 0.15: none clears 0.165 alone, the pair 0.15 + 0.14 does.
        val near = Mic.laugh(0.036, 4) + Mic.silence(3)
        assertEquals(0.641, conf(e.hear(near)), 0.01)
        e.close()
        // Reads of about 0.12 and 0.11 never sum to 1.5 × 0.165.
        assertEquals(emptyList<Verdict>(), ear(5).hear(Mic.laugh(0.033, 4) + Mic.silence(3)).also { ears.last().close() })
        assertEquals(emptyList<Verdict>(), ear(1).hear(near).also { ears.last().close() })
        // At 10 the first read (about 0.06) is enough on its own.
        assertEquals(0.562, conf(ear(10).hear(near)), 0.01)
    }

    /** The verdict waits three hops; crowd noise in them makes it a room laugh; then 5 s of quiet. */
    @Test fun threeHopTailDecidesRoomOrSoloAndVerdictsAreFiveSecondsApart() {
        val e = ear(5)
        assertEquals(0, e.hear(Mic.laugh(0.3, 2) + Mic.silence(1)).size) // trigger + two tail hops
        assertTrue(e.hear(Mic.silence(1)).single() is Verdict.SoloLaugh)
        advance(4_900)
        assertEquals(1, e.hear(Mic.laugh(0.3, 2) + Mic.crowd(4)).size)
        advance(200)
        val room = e.hear(Mic.silence(2) + Mic.laugh(0.3, 2) + Mic.crowd(4))
        assertTrue(room.last() is Verdict.RoomLaugh)
        assertEquals(2, room.size)
    }

    /** A start that follows a stop before the worker's read returns leaves one worker listening, not two. */
    @Test fun stopThenStartMidReadLeavesOneListener() {
        val e = ear(5)
        Thread.sleep(50)
        e.engine.stop(); e.engine.start()
        Thread.sleep(600)
        assertEquals(1, workers())
        // Lets the last worker end, so it takes none of the next test's hops.
        e.engine.release()
        repeat(500) { if (workers() > 0) Thread.sleep(10) }
    }
    private fun workers() = Thread.getAllStackTraces().keys.count { t ->
        t !== Thread.currentThread() && t.stackTrace.any { it.className.startsWith(LaughEngine::class.java.name) }
    }

    @Test fun aTrainedProfileNudgesConfidenceAndMergeAveragesTakes() {
        val near = Mic.laugh(0.036, 4) + Mic.silence(3)
        val base = conf(ear(5).hear(near).also { ears.last().close() })
        val like = conf(ear(5, Profile(2, 3, listOf(0.45, 0.05, 0.008, 0.1, 0.192, 0.15))).hear(near).also { ears.last().close() })
        val v1 = conf(ear(5, Profile(1, 3, listOf(0.45, 0.05, 0.008, 0.1, 0.192, 0.15))).hear(near).also { ears.last().close() })
        val unlike = conf(ear(5, Profile(2, 3, listOf(0.0, 1.0, 0.0, 0.0, 0.0, 0.0))).hear(near))
        assertEquals(base + 0.1, like, 0.005)
        assertEquals(base, v1, 1e-9)
        assertTrue(unlike < base - 0.05)

        val a = Profile(2, 1, listOf(0.6, 0.0, 0.2, 0.0, 0.2, 0.0), meanRms = 0.1, meanLaugh = 0.5)
        val b = Profile(2, 1, listOf(0.2, 0.4, 0.0), meanRms = 0.3, meanLaugh = 0.7)
        val merged = LaughEngine.merge(listOf(a, Profile(1, 1), b))!!
        assertEquals(Profile(2, 2, listOf(0.4, 0.2, 0.1, 0.0, 0.1, 0.0), 0.2, 0.6).toString(), merged.copy(subclass = merged.subclass.map { Math.round(it * 1e9) / 1e9 }, meanRms = Math.round(merged.meanRms * 1e9) / 1e9, meanLaugh = Math.round(merged.meanLaugh * 1e9) / 1e9).toString())
        assertTrue(merged.trainedForV2)
        assertNull(LaughEngine.merge(listOf(Profile(1, 4), Profile())))
    }
}
