/*
 * Stores the login token, cached user, settings, counters and the offline guest inventory in one
 * DataStore preferences file, with every key gathered in K. List and map values are kept as JSON
 * strings through lenientJson. Each decode helper falls back to an empty list, an empty map or
 * null when its value is absent or fails to parse. Guest state is seeded once, and later calls
 * migrate older rosters up to version 3. The append helpers read a snapshot first and then write
 * their changes in a separate edit, capping the log lengths.
 */
package com.briteria.dapp.data

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Shared serializer for String-to-Int count maps, such as the per-slug served counts.
 */
val CountMapSerializer = MapSerializer(String.serializer(), Int.serializer())

/**
 * The delegate supplies one DataStore for this file name, and every Session built from a Context
 * reads and writes it.
 */
private val Context.store by preferencesDataStore(name = "dapp_session")

/**
 * Persisted session + on-device (guest) state.
 */
class Session(private val context: Context) {

    val data: Flow<Preferences> = context.store.data
    // Returns the first value of the data flow, which is the stored state at the moment of the
    // call.
    suspend fun snapshot(): Preferences = context.store.data.first()

    suspend fun edit(block: (MutablePreferences) -> Unit) {
        context.store.edit { block(it) }
    }

    // A null token or user removes the key instead of storing a value, so decodeUser then returns
    // null.
    suspend fun setToken(token: String?, user: ApiUser?) = edit { p ->
        if (token == null) p.remove(K.token) else p[K.token] = token
        if (user == null) p.remove(K.userJson) else p[K.userJson] = lenientJson.encodeToString(ApiUser.serializer(), user)
    }

    object K {
        val token = stringPreferencesKey("token")
        val deviceId = stringPreferencesKey("device_id")
        val userJson = stringPreferencesKey("user_json")

        val onboarded = booleanPreferencesKey("onboarded")

        // Guest inventory (local). Encoded JSON:
        // - guestOwned: List<GuestCopy>
        // - guestLedger: List<GuestLedgerLine>
        val guestPoints = longPreferencesKey("guest_points")
        val guestOwned = stringPreferencesKey("guest_owned")
        val guestEquipped = stringPreferencesKey("guest_equipped")
        val guestLedger = stringPreferencesKey("guest_ledger")
        val guestStreak = intPreferencesKey("guest_streak")
        val guestBestStreak = intPreferencesKey("guest_best_streak")
        val guestLastCheckin = stringPreferencesKey("guest_last_checkin")
        val guestDropsOpened = intPreferencesKey("guest_drops_opened")
        val guestLastWeeklyDrop = longPreferencesKey("guest_last_weekly_drop")
        val guestSeeded = booleanPreferencesKey("guest_seeded")
        // Guest roster schema version; older rosters are migrated when seeding.
        val guestRosterV = intPreferencesKey("guest_roster_v")

        val autoEnabled = booleanPreferencesKey("auto_enabled")
        val autoSensitivity = intPreferencesKey("auto_sensitivity")
        val autoRoomMode = stringPreferencesKey("auto_room_mode")
        val autoQuietHours = stringPreferencesKey("auto_quiet_hours")
        val laughProfile = stringPreferencesKey("laugh_profile")
        val haptics = booleanPreferencesKey("haptics")
        val silentDap = booleanPreferencesKey("silent_dap")
        val shakeToDap = booleanPreferencesKey("shake_to_dap")
        val chargeHold = booleanPreferencesKey("charge_hold")

        val dapsServed = intPreferencesKey("daps_served")
        val autoDapsServed = intPreferencesKey("auto_daps_served")
        val bombLog = stringPreferencesKey("bomb_log")                       // encoded List<BombEntry>
        val servedBySlug = stringPreferencesKey("served_by_slug")            // encoded Map<String, Int>
        val lastRoyaltyWeek = stringPreferencesKey("last_royalty_week")
        val telemetryQueue = stringPreferencesKey("telemetry_queue")

        val installId = stringPreferencesKey("install_id")
        val telemetryOn = booleanPreferencesKey("telemetry_on")

        // In-app update checks
        val lastUpdateCheck = longPreferencesKey("last_update_check")
        val knownLatestCode = intPreferencesKey("known_latest_code")
        val knownLatestName = stringPreferencesKey("known_latest_name")
        val knownLatestNotes = stringPreferencesKey("known_latest_notes")
        val dismissedUpdateCode = intPreferencesKey("dismissed_update_code")
    }

    // ---- typed helpers ----
    suspend fun seedGuestIfNeeded() {
        val p = snapshot()
        // Already seeded: only the roster migration runs, so a returning guest keeps their points,
        // ledger and streak.
        if (p[K.guestSeeded] == true) {
            migrateGuestRoster(p)
            return
        }
        // Free starter pack: the starter buddy + a Benji copy.
        val starterPack = listOf(
            GuestCopy(LocalCatalog.starter.slug, (100L..900L).random(), "starter"),
            GuestCopy(LocalCatalog.benji.slug, (100L..900L).random(), "starter"),
        )
        // A single edit writes the whole starter state together: 500 points, a matching 500-point
        // welcome ledger line, the starter buddy equipped, and default auto-dap, haptics and
        // charge settings.
        edit { p ->
            p[K.guestSeeded] = true
            // New seeds are stamped with roster version 3, so migrateGuestRoster returns at once
            // for them.
            p[K.guestRosterV] = 3
            p[K.guestPoints] = 500L
            p[K.guestOwned] = lenientJson.encodeToString(
                ListSerializer(GuestCopy.serializer()), starterPack
            )
            p[K.guestEquipped] = LocalCatalog.starter.slug
            p[K.guestLedger] = lenientJson.encodeToString(
                ListSerializer(GuestLedgerLine.serializer()),
                listOf(GuestLedgerLine(System.currentTimeMillis(), 500, "Welcome to the rotation.", 500))
            )
            p[K.guestStreak] = 0
            p[K.guestDropsOpened] = 0
            p[K.autoSensitivity] = 5
            p[K.autoRoomMode] = "social"
            p[K.haptics] = true
            p[K.chargeHold] = true
        }
    }

    private suspend fun migrateGuestRoster(p: Preferences) {
        // Seeded data with no version stamp is treated as version 1.
        val stamp = p[K.guestRosterV] ?: 1
        if (stamp >= 3) return
        var owned = decodeOwned(p)
        // Example: a version 1 roster holding only slugs missing from LocalCatalog.bySlug filters
        // to empty and becomes one starter copy; the version 3 step then adds a Benji.
        if (stamp < 2) {
            // v2: only live-catalog copies survive; an empty roster
            // re-seeds the starter.
            val live = owned.filter { LocalCatalog.bySlug.containsKey(it.slug) }
            owned = if (live.isEmpty()) {
                listOf(GuestCopy(LocalCatalog.starter.slug, (100L..900L).random(), "starter"))
            } else live
        }
        // v3: everyone owns a Benji — grant one if missing,
        // never touch duplicates or balances.
        if (owned.none { it.slug == LocalCatalog.benji.slug }) {
            owned = owned + GuestCopy(LocalCatalog.benji.slug, (100L..900L).random(), "starter")
        }
        // Keeps the equipped slug if it is still owned, otherwise equips the first copy. The
        // roster is never empty here, because the version 2 step re-seeds an empty roster and the
        // version 3 step adds a Benji.
        val equipped = p[K.guestEquipped]?.takeIf { s -> owned.any { it.slug == s } }
            ?: owned.first().slug
        edit { e ->
            e[K.guestRosterV] = 3
            e[K.guestOwned] = lenientJson.encodeToString(
                ListSerializer(GuestCopy.serializer()), owned
            )
            e[K.guestEquipped] = equipped
        }
    }

    // A missing key decodes as an empty JSON array, and malformed JSON also yields an empty list
    // instead of throwing.
    fun decodeOwned(p: Preferences): List<GuestCopy> = runCatching {
        lenientJson.decodeFromString(
            ListSerializer(GuestCopy.serializer()),
            p[K.guestOwned] ?: "[]"
        )
    }.getOrDefault(emptyList())

    fun decodeLedger(p: Preferences): List<GuestLedgerLine> = runCatching {
        lenientJson.decodeFromString(
            ListSerializer(GuestLedgerLine.serializer()),
            p[K.guestLedger] ?: "[]"
        )
    }.getOrDefault(emptyList())

    fun decodeBombLog(p: Preferences): List<BombEntry> = runCatching {
        lenientJson.decodeFromString(
            ListSerializer(BombEntry.serializer()),
            p[K.bombLog] ?: "[]"
        )
    }.getOrDefault(emptyList())

    // An absent key and JSON that fails to parse both give null.
    fun decodeUser(p: Preferences): ApiUser? = p[K.userJson]
        ?.let { runCatching { lenientJson.decodeFromString(ApiUser.serializer(), it) }.getOrNull() }

    // An absent or unparsable map decodes as empty, so the next appendBomb writes counts that
    // start again from zero.
    fun decodeServedBySlug(p: Preferences): Map<String, Int> = runCatching {
        lenientJson.decodeFromString(
            CountMapSerializer,
            p[K.servedBySlug] ?: "{}"
        )
    }.getOrDefault(emptyMap())

    // Overwrites the stored roster with exactly the given list.
    suspend fun writeOwned(list: List<GuestCopy>) = edit {
        it[K.guestOwned] = lenientJson.encodeToString(
            ListSerializer(GuestCopy.serializer()), list
        )
    }

    // The stored balance is the newBalance passed in, not delta added to the old points, so the
    // caller computes the new total.
    suspend fun appendLedger(delta: Long, note: String, newBalance: Long) {
        val p = snapshot()
        // The newest line goes first and only 60 are kept; with 60 lines already stored, the
        // oldest one is dropped.
        val next = (listOf(GuestLedgerLine(System.currentTimeMillis(), delta, note, newBalance)) +
            decodeLedger(p)).take(60)
        edit {
            it[K.guestPoints] = newBalance
            it[K.guestLedger] = lenientJson.encodeToString(
                ListSerializer(GuestLedgerLine.serializer()), next
            )
        }
    }

    // Records one served dap. It prepends the entry to the bomb log and keeps 120 entries. It adds
    // one to the total and, when auto is true, to the auto count. It also adds one to the entry
    // slug's count.
    suspend fun appendBomb(entry: BombEntry, auto: Boolean) {
        val p = snapshot()
        val next = (listOf(entry) + decodeBombLog(p)).take(120)
        edit {
            it[K.bombLog] = lenientJson.encodeToString(
                ListSerializer(BombEntry.serializer()), next
            )
            // Increments start from the snapshot read above; a missing counter counts as 0, so the
            // first dap stores 1.
            it[K.dapsServed] = (p[K.dapsServed] ?: 0) + 1
            it[K.autoDapsServed] = (p[K.autoDapsServed] ?: 0) + (if (auto) 1 else 0)
            // Example: the map {a: 2} with entry slug a becomes {a: 3}; a new slug b adds b: 1.
            val map = decodeServedBySlug(p).toMutableMap()
            map[entry.slug] = (map[entry.slug] ?: 0) + 1
            it[K.servedBySlug] = lenientJson.encodeToString(CountMapSerializer, map)
        }
    }
}
