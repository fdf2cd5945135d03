/*
 * Exercises the guest-mode rules that the app's Repo and Session keep in local preferences:
 * check-in streaks, weekly and paid drops, the tenth-open tier rule, buying with points, seeding
 * and roster migration, and the caps on the ledger and bomb log. Each test starts from a settled
 * install and writes keys directly through session.edit to set up dates, counts and rosters. It
 * then reads results from a fresh snapshot after each repo call.
 */
package com.briteria.dapp.data

import com.briteria.dapp.AppHarness
import com.briteria.dapp.offMain
import com.briteria.dapp.settledInstall
import kotlinx.coroutines.runBlocking
import com.briteria.dapp.data.Session.K
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.serialization.builtins.ListSerializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The guest rules the jobs rest on, called on the app's own Repo and Session. */
@RunWith(RobolectricTestRunner::class)
class GuestRulesTest {
    /**
     * These getters read AppHarness.app on every access, so they always follow the app that the
     * harness currently holds.
     */
    private val session get() = AppHarness.app.session
    private val repo get() = AppHarness.app.repo

    /**
     * The later asserts on 500 points, two owned copies and one welcome ledger line rest on this
     * starting state.
     */
    @Before fun fresh() = settledInstall()

    /**
     * Gives the UTC calendar date offset by whole days of 86,400,000 ms from now, in yyyy-MM-dd
     * form with Locale.US; day(-1) is yesterday in UTC, the form stored under K.guestLastCheckin.
     */
    private fun day(offset: Int): String = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(Date(System.currentTimeMillis() + offset * 86_400_000L))

    /**
     * Takes a new snapshot on every call, so values read after a repo call include that call's
     * writes; ledger() and owned() decode from a fresh snapshot each time.
     */
    private fun p() = runBlocking { session.snapshot() }
    private fun ledger() = session.decodeLedger(p())
    private fun owned() = session.decodeOwned(p())
    /**
     * Builds the raw JSON string stored under K.guestOwned, so that migration tests can plant
     * rosters that seeding never writes.
     */
    private fun copies(vararg c: GuestCopy) =
        lenientJson.encodeToString(ListSerializer(GuestCopy.serializer()), c.toList())

    /**
     * 500 seed points plus 25 gives 525; the ledger is newest first, so index 0 is the check-in
     * and its ts is copied from the stored line, since it is a clock value.
     */
    @Test fun checkInPaysOncePerUtcDayAndCountsTheStreak(): Unit = offMain {
        assertEquals("+25. Day 1.", repo.checkin())
        assertEquals(525L, p()[K.guestPoints]); assertEquals(day(0), p()[K.guestLastCheckin])
        assertEquals(GuestLedgerLine(ledger()[0].ts, 25, "Day 1.", 525), ledger()[0])
        // Same day: nothing paid, nothing written.
        assertEquals("Already counted today.", repo.checkin())
        // Balance and ledger length are unchanged: 525 and two lines, the welcome line plus the
        // first check-in.
        assertEquals(525L, p()[K.guestPoints]); assertEquals(2, ledger().size)
        // Yesterday at day 5 continues to day 6; yesterday at day 6 makes the seventh: 25 + 150.
        session.edit { it[K.guestLastCheckin] = day(-1); it[K.guestStreak] = 5 }
        assertEquals("+25. Day 6.", repo.checkin())
        session.edit { it[K.guestLastCheckin] = day(-1) }
        assertEquals("+175. Seven straight.", repo.checkin())
        assertEquals(7, p()[K.guestStreak]); assertEquals(725L, p()[K.guestPoints])
        assertEquals("Day 7. Week bonus.", ledger()[0].note); assertEquals(175L, ledger()[0].delta)
        // A missed day starts over at 1; the best streak stays.
        session.edit { it[K.guestLastCheckin] = day(-2) }
        assertEquals("+25. Day 1.", repo.checkin())
        assertEquals(1, p()[K.guestStreak]); assertEquals(7, p()[K.guestBestStreak])
    }

    /**
     * The first open uses the weekly slot and stamps K.guestLastWeeklyDrop. Paid opens then cost
     * 250 each from 500 until the third paid attempt fails. That leaves 5 copies (2 seeded + 3
     * opened), and 3 counted opens, because the failed one adds nothing.
     */
    @Test fun weeklyDropWaitsSevenDaysAndRunBacksCost250(): Unit = offMain {
        val before = System.currentTimeMillis()
        val first = repo.openDrop(extra = false)
        val got = owned().last()
        assertEquals(GuestCopy(first.dapper.slug, first.serial, "drop"), got)
        val d = LocalCatalog.bySlug.getValue(got.slug)
        // The drop's serial is asserted to land 2 to 39 above the catalog entry's minted count.
        assertTrue(got.serial in d.minted + 2..d.minted + 39)
        assertTrue((p()[K.guestLastWeeklyDrop] ?: 0) >= before)
        val status = repo.guestDropStatus(p())
        assertEquals(false, status.ready); assertEquals(1, status.opened_total)
        try { repo.openDrop(extra = false); fail() } catch (e: ApiException) { assertEquals("drop_not_ready", e.error) }
        // Six days on, still waiting; seven days on, ready again.
        session.edit { it[K.guestLastWeeklyDrop] = System.currentTimeMillis() - 6 * 86_400_000L }
        assertEquals(false, repo.guestDropStatus(p()).ready)
        // The extra 1000 ms puts the stamp clearly past seven days, so only the six-day case sits
        // near the boundary.
        session.edit { it[K.guestLastWeeklyDrop] = System.currentTimeMillis() - 7 * 86_400_000L - 1000 }
        assertEquals(true, repo.guestDropStatus(p()).ready)

        // Paid open: 250 out, the weekly timer untouched.
        val stamp = p()[K.guestLastWeeklyDrop]
        repo.openDrop(extra = true)
        assertEquals(250L, p()[K.guestPoints]); assertEquals(stamp, p()[K.guestLastWeeklyDrop])
        // After two paid opens, index 1 is the first paid open's line, since index 0 is the
        // second.
        assertEquals(listOf("Ran it back.", -250L), ledger()[1].let { listOf(it.note, it.delta) })
        repo.openDrop(extra = true)
        assertEquals(0L, p()[K.guestPoints])
        try { repo.openDrop(extra = true); fail() } catch (e: ApiException) { assertEquals("insufficient_points", e.error) }
        assertEquals(0L, p()[K.guestPoints]); assertEquals(5, owned().size); assertEquals(3, p()[K.guestDropsOpened])
    }

    /**
     * Resetting the count to 9 and removing the weekly stamp makes each weekly open the tenth, and
     * resetting to 10 makes the next one the eleventh. The tier lists are passed as assert
     * messages, so a failure shows what came out.
     */
    @Test fun everyTenthOpenSkipsTierB(): Unit = offMain {
        val tenth = mutableListOf<String>(); val other = mutableListOf<String>()
        repeat(40) {
            session.edit { it[K.guestDropsOpened] = 9; it.remove(K.guestLastWeeklyDrop) }
            tenth += repo.openDrop(extra = false).dapper.tier
            session.edit { it[K.guestDropsOpened] = 10; it.remove(K.guestLastWeeklyDrop) }
            other += repo.openDrop(extra = false).dapper.tier
        }
        assertTrue(tenth.toString(), "b" !in tenth)
        assertTrue(other.toString(), "b" in other)
        // The last loop pass sets the count to 10 and opens once more, giving 11.
        assertEquals(11, p()[K.guestDropsOpened])
    }

    /**
     * A refused purchase changes nothing: still 500 points, two copies and one ledger line. With
     * exactly 2700 the buy leaves 0, and the ledger line records -2700 with a balance after of 0,
     * while the returned message also carries the serial.
     */
    @Test fun buyingWithPointsNeedsAPriceAndTheBalance(): Unit = offMain {
        assertEquals("Not for sale.", repo.acquire(LocalCatalog.benji))
        assertEquals("Not for sale.", repo.acquire(LocalCatalog.bySlug.getValue("patrice-oneal")))
        val dante = LocalCatalog.bySlug.getValue("dante-reeves")
        assertEquals("Not enough points.", repo.acquire(dante))
        assertEquals(500L, p()[K.guestPoints]); assertEquals(2, owned().size); assertEquals(1, ledger().size)
        session.edit { it[K.guestPoints] = 2700L }
        val msg = repo.acquire(dante)
        val copy = owned().last()
        assertEquals("Dante Reeves. Serial ${copy.serial}.", msg)
        assertEquals("points", copy.via); assertTrue(copy.serial in 2L..29L)
        assertEquals(0L, p()[K.guestPoints])
        assertEquals(listOf("Dante Reeves.", -2700L, 0L), ledger()[0].let { listOf(it.note, it.delta, it.balanceAfter) })
    }

    /**
     * The roster version stamp gates migration. Points of 42 survive every pass, so a migration
     * never re-seeds points once a guest exists. The final v3 case keeps even an unknown slug,
     * which shows that version 3 skips all cleanup.
     */
    @Test fun seedingRunsOnceAndOlderRostersMigrate(): Unit = offMain {
        // Fresh seed: 500 points, Andre and Benji, Andre on deck, one welcome line.
        assertEquals(listOf("andre-rollins", "benji-cole"), owned().map { it.slug })
        assertEquals("andre-rollins", p()[K.guestEquipped]); assertEquals(3, p()[K.guestRosterV])
        assertEquals(listOf("Welcome to the rotation."), ledger().map { it.note })
        // Seeding again keeps what the guest has.
        session.edit { it[K.guestPoints] = 42L }
        session.seedGuestIfNeeded()
        assertEquals(42L, p()[K.guestPoints]); assertEquals(1, ledger().size)

        // v1 (no stamp): unknown slugs drop, Benji is granted, a lost equip moves to the first copy.
        session.edit {
            it.remove(K.guestRosterV); it[K.guestEquipped] = "ghost"
            it[K.guestOwned] = copies(GuestCopy("ghost", 5, "drop"), GuestCopy("nia-brooks", 7, "drop"))
        }
        session.seedGuestIfNeeded()
        assertEquals(listOf("nia-brooks", "benji-cole"), owned().map { it.slug })
        // The unknown equip falls to the first surviving copy, and the Benji grant is appended
        // after it.
        assertEquals("nia-brooks", p()[K.guestEquipped]); assertEquals(3, p()[K.guestRosterV])
        // v1 with nothing live left re-seeds the starter.
        session.edit { it.remove(K.guestRosterV); it[K.guestOwned] = copies(GuestCopy("ghost", 5, "drop")) }
        session.seedGuestIfNeeded()
        assertEquals(listOf("andre-rollins", "benji-cole"), owned().map { it.slug })
        assertEquals("andre-rollins", p()[K.guestEquipped])
        // v2: only the Benji grant; duplicates and the equip stay.
        session.edit {
            it[K.guestRosterV] = 2; it[K.guestEquipped] = "nia-brooks"
            it[K.guestOwned] = copies(GuestCopy("nia-brooks", 7, "drop"), GuestCopy("nia-brooks", 8, "drop"))
        }
        session.seedGuestIfNeeded()
        assertEquals(listOf("nia-brooks", "nia-brooks", "benji-cole"), owned().map { it.slug })
        assertEquals("nia-brooks", p()[K.guestEquipped]); assertEquals(42L, p()[K.guestPoints])
        // v3: untouched.
        session.edit { it[K.guestOwned] = copies(GuestCopy("ghost", 5, "drop")) }
        session.seedGuestIfNeeded()
        assertEquals(listOf("ghost"), owned().map { it.slug })
    }

    @Test fun ledgerAndBombLogKeepTheNewestWithinTheirCaps(): Unit = offMain {
        repeat(65) { session.appendLedger(1, "line $it", 501L + it) }
        assertEquals(60, ledger().size)
        assertEquals("line 64", ledger().first().note); assertEquals("line 5", ledger().last().note)
        assertEquals(565L, p()[K.guestPoints])

        assertNull(p()[K.dapsServed])
        // 125 entries with ts equal to the index: every fifth (0, 5, …, 120) goes to one slug,
        // giving 25, and the other gets 100; auto is set for the first 3.
        repeat(125) {
            session.appendBomb(BombEntry(it.toLong(), if (it % 5 == 0) "nia-brooks" else "andre-rollins", "x", "manual", null), auto = it < 3)
        }
        val log = session.decodeBombLog(p())
        // The log keeps the newest 120 (ts 124 down to 5), but the served counters and per-slug
        // counts still cover all 125 entries.
        assertEquals(120, log.size); assertEquals(124L, log.first().ts); assertEquals(5L, log.last().ts)
        assertEquals(125, p()[K.dapsServed]); assertEquals(3, p()[K.autoDapsServed])
        assertEquals(mapOf("nia-brooks" to 25, "andre-rollins" to 100), session.decodeServedBySlug(p()))
        assertNotEquals(0, log.size)
    }
}
