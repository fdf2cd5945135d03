/*
 * Repo keeps the app's observable state in StateFlows and fills them from one of two sources: the
 * server API when a token is held, or values stored in Session preferences for a guest. start()
 * seeds guest data and assigns an install id once. It then passes every preference snapshot to
 * RepoStartCollector for as long as the scope lives, while refresh() pulls bootstrap, drop status
 * and catalog from the server. Actions such as checkin, openDrop, acquire and equip branch on the
 * token: signed-in paths call the API and then refresh, and guest paths compute the outcome from a
 * Session snapshot and write it back through edits and ledger lines. The token field is shared,
 * and Api reads it through a lambda on each call.
 */
package com.briteria.dapp.data

import android.os.Build
import androidx.datastore.preferences.core.Preferences
import com.briteria.dapp.BuildConfig
import com.briteria.dapp.data.Session.K
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

// ── Repository ──────────────────────────────────────────────────────────────

class Repo(val session: Session, val scope: CoroutineScope) {

    /**
     * Api reads this through the lambda on every request, so assigning it changes the credentials
     * of later calls without rebuilding Api. It is Volatile because coroutines on different
     * dispatchers write and read it.
     */
    @Volatile internal var token: String? = null
    val api: Api = Api { token }
    val telemetry = Telemetry(api, scope)

    internal val _authed = MutableStateFlow(false)
    val authed: StateFlow<Boolean> = _authed.asStateFlow()

    internal val _user = MutableStateFlow<ApiUser?>(null)
    val user: StateFlow<ApiUser?> = _user.asStateFlow()

    internal val _points = MutableStateFlow(0L)
    val points: StateFlow<Long> = _points.asStateFlow()

    internal val _rotation = MutableStateFlow<List<OwnedDapper>>(emptyList())
    val rotation: StateFlow<List<OwnedDapper>> = _rotation.asStateFlow()

    /**
     * Starts from the bundled catalog so screens have entries before the first refresh replaces
     * it.
     */
    internal val _catalog = MutableStateFlow(LocalCatalog.all)
    val catalog: StateFlow<List<Dapper>> = _catalog.asStateFlow()

    internal val _dropStatus = MutableStateFlow(DropStatusDto())
    val dropStatus: StateFlow<DropStatusDto> = _dropStatus.asStateFlow()

    internal val _streak = MutableStateFlow(0)
    val streak: StateFlow<Int> = _streak.asStateFlow()

    internal val _checkedInToday = MutableStateFlow(false)
    val checkedInToday: StateFlow<Boolean> = _checkedInToday.asStateFlow()

    private val _unread = MutableStateFlow(0)
    val unread: StateFlow<Int> = _unread.asStateFlow()
    internal val _dapsServed = MutableStateFlow(0)
    val dapsServed: StateFlow<Int> = _dapsServed.asStateFlow()
    internal val _bombLog = MutableStateFlow<List<BombEntry>>(emptyList())
    val bombLog: StateFlow<List<BombEntry>> = _bombLog.asStateFlow()

    internal val _ledger = MutableStateFlow<List<GuestLedgerLine>>(emptyList())
    val ledger: StateFlow<List<GuestLedgerLine>> = _ledger.asStateFlow()

    /**
     * With no replay, a toast emitted while nothing collects is lost. With a slow collector,
     * tryEmit fails once four messages are buffered.
     */
    private val _toasts = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val toasts: SharedFlow<String> = _toasts.asSharedFlow()

    private val _recentPulls = MutableStateFlow<List<DropResultDto>>(emptyList())
    val recentPulls: StateFlow<List<DropResultDto>> = _recentPulls.asStateFlow()

    /**
     * Recomputed from the current rotation on every read rather than stored.
     */
    val onDeck: OwnedDapper? get() = pickOnDeck(_rotation.value)

    fun toast(msg: String) { _toasts.tryEmit(msg) }

    // ── lifecycle ──────────────────────────────────────────────────────────

    fun start() {
        scope.launch {
            session.seedGuestIfNeeded()
            val first = session.snapshot()
            if (first[K.installId] == null) {
                // Takes the dashless 32-hex-character UUID and cuts it to 24 characters. It runs
                // only while no id is stored, so an install gets one id.
                val iid = UUID.randomUUID().toString().replace("-", "").take(24)
                session.edit { it[K.installId] = iid }
                telemetry.installId = iid
                telemetry.log("first_open", "model" to (Build.MODEL ?: "android"))
            }
            // This collect never completes. It reruns on every preference change, switching between
            // signed-in and guest views.
            val collector = RepoStartCollector(this@Repo)
            // Guards the refresh and heartbeat below so they run once, on the first snapshot, and
            // not on every later preference change.
            var firstEmit = true
            session.data.collect { p ->
                collector.emit(p)
                // The activity's start came before the stored token was read: its refresh and
                // heartbeat go now.
                if (firstEmit && token != null) { refresh(); heartbeat(BuildConfig.VERSION_NAME) }
                firstEmit = false
            }
        }
    }

    /**
     * Without a token it does nothing. Any failure inside bootstrap is swallowed and leaves the
     * flows as they were, and telemetry.flush still runs either way.
     */
    fun refresh() {
        if (token == null) return
        scope.launch(Dispatchers.IO) {
            runCatching {
                val bootstrap = api.bootstrap()
                // Passes the token currently held, so only the cached user changes.
                session.setToken(token, bootstrap.user)          // refresh cached identity
                _rotation.value = bootstrap.rotation.map { LocalCatalog.fromRotationRow(it) }
                _unread.value = bootstrap.unread
                // drop status: prefer the dedicated endpoint, fall back to bootstrap flags
                val ds = runCatching { api.dropsStatus() }.getOrNull()?.drops
                    ?: DropStatusDto(ready = bootstrap.drop_ready, ready_at = bootstrap.drop_ready_at)
                _dropStatus.value = ds
                // If the catalog call fails, the previous catalog is kept.
                runCatching { api.catalog() }.getOrNull()?.let { c ->
                    _catalog.value = mergeCatalog(c.catalog.map { LocalCatalog.fromCatalogRow(it) })
                }
            }
            telemetry.flush()
        }
    }

    /** Keeps the server's playable dappers and adds local ones the server lacks that are playable or vaulted. */
    private fun mergeCatalog(server: List<Dapper>): List<Dapper> {
        // Example: server [a, b] with b unplayable, and local [a, c vaulted, d not playable and
        // not vaulted], gives [a, c]. Server entries come first, then local extras in local order.
        val playable = server.filter { LocalCatalog.playable(it.slug) }
        val have = playable.map { it.slug }.toSet()
        val extras = LocalCatalog.all.filter { it.slug !in have && (LocalCatalog.playable(it.slug) || it.status == "vaulted") }
        return playable + extras
    }

    // ── guest / derived ────────────────────────────────────────────────────

    internal fun guestRotation(p: Preferences): List<OwnedDapper> {
        // Ids combine the original list index and the slug, so duplicate copies stay distinct.
        // Copies whose slug is unknown locally are dropped but still use up an index.
        val copies = session.decodeOwned(p)
        val onDeckSlug = p[K.guestEquipped]
        return copies.mapIndexedNotNull { i, c ->
            val d = LocalCatalog.bySlug[c.slug] ?: return@mapIndexedNotNull null
            // Every copy of the equipped slug is marked equipped. The stable descending sort then
            // moves them to the front and keeps the rest in stored order.
            OwnedDapper(
                "guest-$i-${c.slug}", d, c.serial,
                c.slug == onDeckSlug, c.favorite, false, c.via,
            )
        }.sortedByDescending { it.equipped }
    }

    internal fun guestCatalog(p: Preferences): List<Dapper> {
        // Counts guest copies per slug; dappers the guest does not own get 0.
        val counts = session.decodeOwned(p).groupingBy { it.slug }.eachCount()
        return LocalCatalog.all.map { it.copy(ownedCopies = counts[it.slug] ?: 0) }
    }

    internal fun guestDropStatus(p: Preferences): DropStatusDto {
        val lastDrop = p[K.guestLastWeeklyDrop] ?: 0L
        val opened = p[K.guestDropsOpened] ?: 0
        // The weekly drop unlocks seven days after the last one: a drop at 1,000,000 ms is ready
        // at 605,800,000 ms. A guest who never opened one is ready at once, with no ready time.
        val readyAt = lastDrop + 7 * 86_400_000L
        val ready = lastDrop == 0L || readyAt <= System.currentTimeMillis()
        // opened % 10 is progress toward the pity drop in openDrop: after 13 opens it is 3. The
        // odds add up to 100 and match the thresholds in rollTier, and 250 is the extra-drop price
        // charged in openDrop.
        return DropStatusDto(
            true, ready,
            if (lastDrop == 0L) null else isoTime(readyAt),
            opened, 10, opened % 10,
            mapOf("b" to 68.0, "a" to 24.0, "s" to 7.6, "black_orchid" to 0.4),
            250L,
        )
    }

    // ── shared actions ─────────────────────────────────────────────────────

    /** Records a served dap locally and reports it to the server when signed in. */
    fun dapServed(dapper: Dapper, source: String, room: String?, confidence: Double? = null) {
        // A failed bomb-log append is ignored, and telemetry is logged regardless. Only a
        // signed-in user's event goes to the server, and errors there are swallowed too.
        scope.launch(Dispatchers.IO) {
            runCatching {
                session.appendBomb(
                    BombEntry(System.currentTimeMillis(), dapper.slug, dapper.name, source, room),
                    source == "auto",
                )
            }
            telemetry.log("dap_served", "dapper" to dapper.slug, "source" to source)
            if (token == null) return@launch
            runCatching { api.autodapEvent("dap_played", source, dapper.serverId, confidence, room) }
        }
    }

    /** The detector held fire; logged and reported when signed in. */
    fun heldFire(confidence: Double) {
        scope.launch(Dispatchers.IO) {
            telemetry.log("held_fire", "confidence" to "%.2f".format(confidence))
            if (token == null) return@launch
            runCatching { api.autodapEvent("held_fire", "auto", null, confidence, null) }
        }
    }

    /** A solo laugh was detected; reported to the server when signed in. */
    fun soloLaughDetected(confidence: Double) {
        scope.launch(Dispatchers.IO) {
            if (token == null) return@launch
            runCatching { api.autodapEvent("solo_laugh", "auto", null, confidence, null) }
        }
    }

    /**
     * On the signed-in path, an API failure shows its friendly text and skips refresh. The guest
     * path only stores the equipped slug in preferences.
     */
    suspend fun equip(target: OwnedDapper) {
        if (token != null) {
            try {
                api.equip(target.userDapperId); refresh()
                toast("${target.dapper.name} is on deck.")
            } catch (e: ApiException) { toast(e.friendly) }
        } else {
            session.edit { it[K.guestEquipped] = target.dapper.slug }
            toast("${target.dapper.name} is on deck.")
        }
    }

    suspend fun checkin(): String {
        if (token != null) {
            return try {
                val r = api.checkin(); refresh()
                // Picks the message in priority order: already counted, then the seventh-day
                // bonus, then the plain day count.
                if (r.already) "Already counted today." else if (r.week_bonus) "+${r.earned}. Seven straight." else "+${r.earned}. Day ${r.streak}."
            } catch (e: ApiException) { e.friendly }
        }
        val p = session.snapshot()
        // Dates are UTC calendar days from dayString, so the day boundary is midnight UTC, not
        // local time.
        if (p[K.guestLastCheckin] == today()) return "Already counted today."
        val yesterday = dayString(-1)
        // Example: last check-in yesterday with streak 6 gives streak 7, a week bonus, earned 175,
        // and newPts 675 when no guest points are stored yet. A gap of a day or more resets the
        // streak to 1.
        val streak = if (p[K.guestLastCheckin] == yesterday) (p[K.guestStreak] ?: 0) + 1 else 1
        val weekBonus = streak % 7 == 0
        val earned = 25L + if (weekBonus) 150L else 0L
        val newPts = (p[K.guestPoints] ?: 500L) + earned
        session.edit {
            it[K.guestStreak] = streak
            it[K.guestBestStreak] = maxOf(streak, p[K.guestBestStreak] ?: 0)
            it[K.guestLastCheckin] = today()
        }
        session.appendLedger(earned, if (weekBonus) "Day $streak. Week bonus." else "Day $streak.", newPts)
        telemetry.log("checkin", "streak" to streak.toString())
        return if (weekBonus) "+$earned. Seven straight." else "+25. Day $streak."
    }

    /**
     * Unlike the other actions, API errors here propagate to the caller. Recent pulls keep the
     * newest 12, newest first.
     */
    suspend fun openDrop(extra: Boolean): DropResultDto {
        if (token != null) {
            val r = api.openDrop(if (extra) "points" else "weekly")
            _recentPulls.value = (listOf(r.drop) + _recentPulls.value).take(12)
            refresh(); return r.drop
        }
        // guest mode
        val p = session.snapshot()
        val ds = guestDropStatus(p)
        if (extra) {
            val pts = p[K.guestPoints] ?: 0L
            // Guest failures use the same ApiException shape as the server, so callers handle both
            // paths alike. The 250-point charge is written before the box is rolled.
            if (pts < 250L) throw ApiException("insufficient_points", 402)
            session.appendLedger(-250L, "Ran it back.", pts - 250L)
        } else if (!ds.ready) throw ApiException("drop_not_ready", 425)

        val opened = (p[K.guestDropsOpened] ?: 0) + 1
        // Every tenth open, for example the 10th and 20th, upgrades a rolled b to a.
        val pity = opened % 10 == 0
        var tier = rollTier()
        val orchid = tier == "black_orchid"
        // An orchid roll draws from the s pool but keeps its flag for the result and the toast.
        if (orchid) tier = "s"
        if (pity && tier == "b") tier = "a"

        // If no active paid dapper exists in the rolled tier, the next listed tier is tried; b
        // falls back to a. firstNotNullOf throws if every listed tier is empty.
        val order = when (tier) { "s" -> listOf("s", "a", "b"); "a" -> listOf("a", "b"); else -> listOf("b", "a") }
        val pool = order.firstNotNullOf { t -> LocalCatalog.paid.filter { it.tier == t && it.status == "active" }.takeIf { it.isNotEmpty() } }
        val dapper = pool.random()
        // nextLong's upper bound is exclusive, so serials run from minted+2 to minted+39.
        val serial = dapper.minted + Random.nextLong(2, 40)
        val copies = session.decodeOwned(p) + GuestCopy(dapper.slug, serial, "drop")
        session.writeOwned(copies)
        session.edit {
            it[K.guestDropsOpened] = opened
            if (!extra) it[K.guestLastWeeklyDrop] = System.currentTimeMillis()
        }
        // Re-reads after the edits. The drop itself costs nothing, so the ledger line records 0
        // against the current balance.
        val newPts = session.snapshot()[K.guestPoints] ?: 500L
        session.appendLedger(0, "Opened the box. ${dapper.name}.", newPts)
        telemetry.log("drop_open", "tier" to tier)
        if (orchid) toast("The orchid stirred. It noted your name.")
        val result = DropResultDto("guest-$opened", tier, orchid,
            CatalogRowDto(dapper.serverId ?: dapper.slug, dapper.slug, dapper.name, dapper.alias,
                dapper.tier, dapper.city, dapper.occupation, dapper.specialty, dapper.responseSecs,
                dapper.energy, dapper.blurb, dapper.imageKey), serial)
        _recentPulls.value = (listOf(result) + _recentPulls.value).take(12)
        return result
    }

    private fun rollTier(): String {
        // Draws r from [0, 100): for example, r = 5.3 falls below 8.0 but not 0.4, so it gives
        // "s".
        val r = Random.nextDouble(100.0)
        return when {
            r < 0.4 -> "black_orchid"
            r < 8.0 -> "s"
            r < 32.0 -> "a"
            else -> "b"
        }
    }

    suspend fun acquire(dapper: Dapper): String {
        if (token == null) {
            val price = dapper.pointsPrice ?: return "Not for sale."
            val p = session.snapshot()
            val pts = p[K.guestPoints] ?: 0L
            if (pts < price) return "Not enough points."
            val top = dapper.minted
            // Serials here run from minted+2 to minted+29.
            val serial = top + Random.nextLong(2, 30)
            session.writeOwned(session.decodeOwned(p) + GuestCopy(dapper.slug, serial, "points"))
            session.appendLedger(-price, "${dapper.name}.", pts - price)
            telemetry.log("acquire", "dapper" to dapper.slug)
            return "${dapper.name}. Serial $serial."
        }
        return try {
            val r = api.acquire(dapper.serverId ?: "")
            refresh()
            "${dapper.name}. Serial ${r.serial}."
        } catch (e: ApiException) { e.friendly }
    }

    /** Signs in with a Google ID token and adopts the session. Returns an error string or null. */
    suspend fun signInWithGoogleToken(idToken: String): String? {
        // The session stores the token before the field is set, and refresh comes after both
        // because it returns early without a token.
        try {
            val r = api.googleNative(idToken)
            val tok = r.token ?: return "Sign-in failed."
            session.setToken(tok, r.user)
            token = tok; refresh(); telemetry.log("google_signin")
            return null
        } catch (e: ApiException) { return e.friendly }
    }

    suspend fun pairWithCode(code: String, model: String, version: String): String? {
        return try {
            val r = api.pair(code, model, version)
            val tok = r.token ?: return "That code didn't take."
            session.setToken(tok, r.user)
            token = tok
            // The device id is stored only when the server returns one; heartbeat later sends it.
            r.device_id?.let { session.edit { p -> p[K.deviceId] = it } }
            refresh(); telemetry.log("device_paired")
            null
        } catch (e: ApiException) {
            if (e.error == "code_expired") "Code expired. Cut a fresh one from the console." else e.friendly
        }
    }

    suspend fun signOut() {
        // Clears the stored token and the field. The in-memory flows are not reset here.
        session.setToken(null, null); token = null
        toast("Signed out. The rotation stays local.")
    }

    /** Sends this device's heartbeat when signed in. */
    fun heartbeat(appVersion: String) {
        if (token == null) return
        scope.launch(Dispatchers.IO) {
            val p = session.snapshot()
            runCatching { api.heartbeat(p[K.deviceId], appVersion) }
        }
    }

    // ── helpers ────────────────────────────────────────────────────────────

    internal fun today(): String = dayString(0)
    private fun dayString(offset: Int): String {
        // A new formatter is built per call. Offset -1 gives the UTC day 24 hours earlier, which
        // is how checkin finds yesterday.
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US); sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date(System.currentTimeMillis() + offset * 86_400_000L))
    }
    private fun isoTime(ms: Long): String {
        val sf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US); sf.timeZone = TimeZone.getTimeZone("UTC")
        return sf.format(Date(ms))
    }

    /**
     * Example: [x equipped but not playable, y playable] gives y. With nothing playable, the first
     * entry is returned, and an empty rotation gives null.
     */
    companion object {
        /** The equipped playable dapper, else the first playable one, else the first one. */
        fun pickOnDeck(rotation: List<OwnedDapper>): OwnedDapper? =
            rotation.firstOrNull { it.equipped && LocalCatalog.playable(it.dapper.slug) }
                ?: rotation.firstOrNull { LocalCatalog.playable(it.dapper.slug) }
                ?: rotation.firstOrNull()
    }
}
