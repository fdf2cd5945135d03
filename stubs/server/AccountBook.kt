// Stand-in for the app's account server, which cannot be had here: written from the app's calls
// (data/Api.kt, Repo.kt and the DTOs they decode), for tests and the local start only.
// This file holds the in-memory state and the rules; AccountServer.kt holds the HTTP side.
package stubs.server

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import kotlin.random.Random
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** A domain or protocol error: answered as HTTP [status] with `{"ok":false,"error":code}`. */
class ApiError(val status: Int, val code: String) : Exception(code)

/** Builds a JsonObject from plain Kotlin values (null, String, Number, Boolean, JsonElement, List, Map). */
internal fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { (k, v) -> k to json(v) })

internal fun json(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to json(it.value) })
    is Iterable<*> -> JsonArray(v.map { json(it) })
    else -> JsonPrimitive(v.toString())
}

internal fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
internal fun JsonObject.long(k: String): Long? = str(k)?.toDoubleOrNull()?.toLong()
internal fun JsonObject.dbl(k: String): Double? = str(k)?.toDoubleOrNull()
internal fun JsonObject.bool(k: String): Boolean? = str(k)?.lowercase()?.toBooleanStrictOrNull()

internal fun iso(ms: Long): String = Instant.ofEpochMilli(ms).truncatedTo(ChronoUnit.SECONDS).toString()
internal fun utcDay(ms: Long): LocalDate = Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalDate()

internal class Entry(
    val slug: String, val name: String, val alias: String?, val tier: String, val city: String,
    val occupation: String, val specialty: String, val responseSecs: Double, val energy: String,
    val blurb: String, val status: String = "active", val price: Long? = null, val editionSize: Long? = null,
) {
    val id = "dpr_$slug"
    var minted = 0L
    val soldOut get() = editionSize != null && minted >= editionSize
}

internal class User(val id: String, val email: String, var name: String, val handle: String, val createdAt: Long) {
    var sub: String? = null
    var verified = false
    var signIns = 0
    var points = 0L
    var streak = 0
    var bestStreak = 0
    var lastCheckin: LocalDate? = null
    var equipped: String? = null
    var lastWeeklyDrop: Long? = null
    var dropsOpened = 0
    var trades = 0
    var autodap: JsonObject? = null
    var heartbeats = 0
    var lastHeartbeat: JsonObject? = null
    val ledger = ArrayList<JsonObject>()      // oldest first
    val notices = ArrayList<Notice>()          // oldest first
    val events = ArrayList<JsonObject>()       // autodap events, oldest first
    val achievements = LinkedHashMap<String, Long>()
}

internal class Copy(val id: String, var ownerId: String, val entry: Entry, val serial: Long, var via: String, var at: Long)
internal class Notice(val id: String, val kind: String, val title: String, val body: String?, val href: String?, val at: Long) { var readAt: Long? = null }
internal class Listing(val id: String, val copy: Copy, val sellerId: String, val price: Long, val at: Long)
internal class Drop(val id: String, val userId: String, val tier: String, val entry: Entry, val serial: Long, val at: Long)
internal class PairCode(val code: String, val email: String, val issuedAt: Long) { var used = false }
internal class Release(val versionCode: Int, val versionName: String, val notes: String, val sizeBytes: Long, val at: Long)
internal class Achievement(val key: String, val title: String, val blurb: String, val earned: (User) -> Boolean)

/** All server state. Every method is called with the book's monitor held (see AccountServer). */
internal class AccountBook(private val clock: () -> Long, private val rnd: Random) {
    companion object {
        const val START_POINTS = 500L
        const val CHECKIN_POINTS = 25L
        const val WEEK_BONUS = 150L
        const val EXTRA_DROP_POINTS = 250L
        const val DROP_INTERVAL_DAYS = 7
        const val PITY_EVERY = 10
        const val CODE_TTL_MS = 10 * 60_000L
        val ODDS = linkedMapOf("b" to 68.0, "a" to 24.0, "s" to 7.6, "black_orchid" to 0.4)
        val AUTODAP_KINDS = setOf("dap_played", "held_fire", "solo_laugh")
        private const val CODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        private val COLORS = listOf("#55708E", "#66E3B4", "#F4C66A", "#FF6BE6", "#C77DFF", "#8FA0B5")
    }

    val catalog = listOf(
        Entry("andre-rollins", "Andre Rollins", null, "b", "Atlanta", "Valet captain", "The hand-off", 5.3,
            "Smooth / rolling", "Takes the joke like a set of keys and hands it back polished.", price = 900),
        Entry("dante-reeves", "Dante Reeves", null, "a", "Chicago", "Menswear buyer", "The fit check", 5.0,
            "Sharp / tailored", "Checks the whole outfit of the joke, then signs off on it.", price = 2700, editionSize = 2500),
        Entry("nia-brooks", "Nia Brooks", "No Repeat", "a", "Baltimore", "Club DJ", "Final answer", 4.8,
            "Dry / decisive", "One dap, no encore, and that is the kindness.", price = 2800, editionSize = 2500),
        Entry("damon-bricks-banks", "Damon Banks", "Bricks", "s", "Harlem", "Construction foreman", "The load-bearing dap",
            4.6, "Solid / permanent", "If the joke holds weight, Damon puts his hand on it.", price = 9800, editionSize = 250),
        Entry("benji-cole", "Benji Cole", null, "standard", "Columbus", "Account coordinator", "Full-contact recovery",
            7.1, "Eager / inherited", "Keeps the hand out until the joke lands, however long that takes."),
        Entry("patrice-oneal", "Patrice O'Neal", "The GOAT", "black_orchid", "Boston", "Comedian", "The last word",
            3.9, "Unmeasured", "One chair in the vault. Not listed, not priced.", status = "vaulted", editionSize = 1),
    )
    private val starter = catalog.first()

    val users = LinkedHashMap<String, User>()           // by id
    val tokens = HashMap<String, String>()               // token -> user id
    val devices = LinkedHashMap<String, JsonObject>()    // device id -> info
    val codes = HashMap<String, PairCode>()
    val copies = LinkedHashMap<String, Copy>()
    val listings = LinkedHashMap<String, Listing>()
    val drops = ArrayList<Drop>()
    val sales = ArrayList<Pair<String, Long>>()          // entry id -> price, oldest first
    val telemetry = ArrayList<JsonObject>()
    val releases = ArrayList<Release>()
    private var seq = 0

    val achievementsDef = listOf(
        Achievement("first_dap", "First dap", "Served a dap on the record.") { u -> u.events.any { it.str("kind") == "dap_played" } },
        Achievement("hands_free", "Hands free", "Auto Dap served one on its own.") { u -> u.events.any { it.str("kind") == "dap_played" && it.str("source") == "auto" } },
        Achievement("seven_straight", "Seven straight", "Checked in seven days running.") { it.bestStreak >= 7 },
        Achievement("first_drop", "Opened the box", "Opened a first drop.") { it.dropsOpened >= 1 },
        Achievement("three_deep", "Three deep", "Held three different dappers at once.") { u -> owned(u).map { it.entry.id }.toSet().size >= 3 },
        Achievement("on_the_floor", "On the floor", "Bought or sold on the exchange.") { it.trades >= 1 },
    )

    init {
        releases += Release(4, "1.3.0", "The current cut.", 0, clock())
        // Another account whose copies are on the exchange, so the market has sellers other than the caller.
        val floor = userFor("floor@stand-in.local", "The Floor")
        listOf("andre-rollins" to 1100L, "dante-reeves" to 3100L, "nia-brooks" to 3300L).forEach { (slug, price) ->
            val c = mint(floor, catalog.first { it.slug == slug }, "seed")
            val l = Listing(nextId("lst"), c, floor.id, price, clock()); listings[l.id] = l
        }
    }

    fun now() = clock()
    fun nextId(prefix: String) = "${prefix}_${++seq}"
    fun randomToken(): String = (1..32).map { "0123456789abcdef"[rnd.nextInt(16)] }.joinToString("")

    fun entry(idOrSlug: String?): Entry? = catalog.firstOrNull { it.id == idOrSlug || it.slug == idOrSlug }
    fun owned(u: User) = copies.values.filter { it.ownerId == u.id }
    fun listingOf(c: Copy) = listings.values.firstOrNull { it.copy === c }
    fun byEmail(email: String) = users.values.firstOrNull { it.email.equals(email, ignoreCase = true) }

    /** Finds or creates the account for [email]; a new one gets the starting points and the starter copy. */
    fun userFor(email: String, name: String?): User {
        byEmail(email)?.let { return it }
        val base = email.substringBefore('@').lowercase().replace(Regex("[^a-z0-9]"), "").ifEmpty { "dapper" }
        var handle = base; var n = 1
        while (users.values.any { it.handle == handle }) handle = "$base${++n}"
        val u = User(nextId("usr"), email.lowercase(), name ?: base.replaceFirstChar { it.uppercase() }, handle, now())
        users[u.id] = u
        credit(u, START_POINTS, "grant", null, "Welcome points.")
        u.equipped = mint(u, starter, "standard_issue").id
        notify(u, "welcome", "Welcome in.", "${starter.name} is on deck. $START_POINTS points to start.", null)
        return u
    }

    fun mint(u: User, e: Entry, via: String): Copy {
        e.minted += 1
        val c = Copy(nextId("ud"), u.id, e, e.minted, via, now()); copies[c.id] = c
        return c
    }

    fun credit(u: User, delta: Long, kind: String, ref: String?, note: String?) {
        u.points += delta
        u.ledger += obj("delta" to delta, "kind" to kind, "ref_id" to ref, "note" to note,
            "balance_after" to u.points, "created_at" to iso(now()))
    }

    fun notify(u: User, kind: String, title: String, body: String?, href: String?) {
        u.notices += Notice(nextId("ntf"), kind, title, body, href, now())
    }

    /** Awards any achievement newly met and notifies for it. */
    fun settle(u: User) {
        for (a in achievementsDef) if (a.key !in u.achievements && a.earned(u)) {
            u.achievements[a.key] = now(); notify(u, "achievement", a.title, a.blurb, null)
        }
    }

    fun debit(u: User, price: Long) { if (u.points < price) throw ApiError(402, "insufficient_points") }

    // ── auth ──

    fun issueCode(email: String, name: String?): PairCode {
        userFor(email, name)
        var code: String
        do code = (1..6).map { CODE_CHARS[rnd.nextInt(CODE_CHARS.length)] }.joinToString("") while (code in codes)
        return PairCode(code, email, now()).also { codes[code] = it }
    }

    fun signIn(u: User): Pair<String, Boolean> {
        val t = randomToken(); tokens[t] = u.id
        val first = u.signIns == 0; u.signIns++
        return t to first
    }

    fun pair(body: JsonObject): JsonObject {
        val code = body.str("code")?.trim()?.uppercase() ?: throw ApiError(400, "bad_code")
        val pc = codes[code] ?: throw ApiError(400, "bad_code")
        if (pc.used) throw ApiError(400, "code_used")
        if (now() - pc.issuedAt > CODE_TTL_MS) throw ApiError(400, "code_expired")
        pc.used = true
        val u = byEmail(pc.email) ?: userFor(pc.email, null)
        val (token, first) = signIn(u)
        val dev = "dev_" + randomToken().take(12)
        devices[dev] = obj("user_id" to u.id, "model" to body.str("model"), "app_version" to body.str("app_version"), "paired_at" to iso(now()))
        return obj("ok" to true, "token" to token, "user" to userJson(u), "created" to first, "device_id" to dev)
    }

    fun googleNative(body: JsonObject): JsonObject {
        val claims = decodeIdToken(body.str("id_token")) ?: throw ApiError(401, "bad_token")
        val email = claims.str("email")?.takeIf { '@' in it } ?: throw ApiError(401, "bad_token")
        val u = userFor(email, claims.str("name"))
        u.sub = claims.str("sub") ?: u.sub; u.verified = true
        claims.str("name")?.let { u.name = it }
        val (token, first) = signIn(u)
        return obj("ok" to true, "token" to token, "user" to userJson(u), "created" to first)
    }

    /** Reads the payload of an unsigned `header.payload.signature` token; null when it does not decode. */
    private fun decodeIdToken(t: String?): JsonObject? = runCatching {
        val parts = t!!.split('.')
        require(parts.size >= 2)
        val payload = java.util.Base64.getUrlDecoder().decode(parts[1].trimEnd('='))
        kotlinx.serialization.json.Json.parseToJsonElement(payload.decodeToString()) as JsonObject
    }.getOrNull()

    // ── JSON shapes ──

    fun userJson(u: User) = obj(
        "id" to u.id, "email" to u.email, "handle" to u.handle, "name" to u.name,
        "avatar_color" to COLORS[Math.floorMod(u.email.hashCode(), COLORS.size)], "verified" to u.verified,
        "role" to "user", "plan" to "free", "points_balance" to u.points, "streak_days" to u.streak,
        "best_streak" to u.bestStreak, "last_checkin_on" to u.lastCheckin?.toString(),
        "referral_code" to u.handle.uppercase().take(6) + u.id.substringAfter('_'), "onboarded" to (u.signIns > 0),
        "created_at" to iso(u.createdAt),
    )

    private fun card(e: Entry) = listOf(
        "id" to e.id, "slug" to e.slug, "name" to e.name, "alias" to e.alias, "tier" to e.tier, "city" to e.city,
        "occupation" to e.occupation, "specialty" to e.specialty, "response_secs" to e.responseSecs, "energy" to e.energy,
        "blurb" to e.blurb, "image" to e.slug, "status" to e.status, "points_price" to e.price,
        "edition_size" to e.editionSize, "minted" to e.minted,
    )

    fun catalogRow(e: Entry, u: User?) = obj(*card(e).toTypedArray(), "sort" to catalog.indexOf(e),
        "owned_copies" to (u?.let { owned(it).count { c -> c.entry === e } } ?: 0))

    fun rotationRow(u: User, c: Copy) = obj(
        "user_dapper_id" to c.id, "serial" to c.serial, "acquired_via" to c.via, "acquired_at" to iso(c.at),
        "equipped" to if (u.equipped == c.id) 1 else 0, "favorite" to 0, "listed" to if (listingOf(c) != null) 1 else 0,
        *card(c.entry).toTypedArray(),
    )

    fun rotation(u: User) = owned(u).sortedWith(compareByDescending<Copy> { u.equipped == it.id }.thenByDescending { it.at })
        .map { rotationRow(u, it) }

    fun unread(u: User) = u.notices.count { it.readAt == null }

    fun dropReadyAt(u: User): Long? = u.lastWeeklyDrop?.let { it + DROP_INTERVAL_DAYS * 86_400_000L }
    fun dropReady(u: User) = dropReadyAt(u)?.let { it <= now() } ?: true

    fun dropStatus(u: User) = obj(
        "enabled" to true, "ready" to dropReady(u), "ready_at" to dropReadyAt(u)?.let { iso(it) },
        "opened_total" to u.dropsOpened, "pity_every" to PITY_EVERY, "pity_progress" to u.dropsOpened % PITY_EVERY,
        "odds" to ODDS, "extra_drop_points" to EXTRA_DROP_POINTS,
    )

    fun economy() = obj(
        "drop_odds" to ODDS, "drop_interval_days" to DROP_INTERVAL_DAYS, "extra_drop_points" to EXTRA_DROP_POINTS,
        "exchange_enabled" to true, "drops_enabled" to true, "daps_enabled" to true, "min_app_version" to "1.0.0",
    )

    fun bootstrap(u: User) = obj(
        "ok" to true, "user" to userJson(u), "points" to u.points, "rotation" to rotation(u), "unread" to unread(u),
        "drop_ready" to dropReady(u), "drop_ready_at" to dropReadyAt(u)?.let { iso(it) }, "drops" to dropStatus(u),
        "checked_in_today" to (u.lastCheckin == utcDay(now())), "economy" to economy(), "server_time" to iso(now()),
    )

    // ── account actions ──

    fun checkin(u: User): JsonObject {
        val today = utcDay(now())
        if (u.lastCheckin == today) return obj("ok" to true, "already" to true, "streak" to u.streak, "earned" to 0, "week_bonus" to false)
        u.streak = if (u.lastCheckin == today.minusDays(1)) u.streak + 1 else 1
        u.bestStreak = maxOf(u.bestStreak, u.streak)
        u.lastCheckin = today
        val bonus = u.streak % 7 == 0
        val earned = CHECKIN_POINTS + if (bonus) WEEK_BONUS else 0L
        credit(u, earned, "checkin", null, if (bonus) "Day ${u.streak}. Week bonus." else "Day ${u.streak}.")
        if (bonus) notify(u, "streak", "Seven straight.", "+$earned points for the week.", null)
        settle(u)
        return obj("ok" to true, "already" to false, "streak" to u.streak, "earned" to earned, "week_bonus" to bonus)
    }

    fun equip(u: User, body: JsonObject): JsonObject {
        val c = copies[body.str("user_dapper_id")]?.takeIf { it.ownerId == u.id } ?: throw ApiError(404, "not_owned")
        if (listingOf(c) != null) throw ApiError(409, "listed")
        u.equipped = c.id
        return obj("ok" to true)
    }

    fun acquire(u: User, body: JsonObject): JsonObject {
        val e = entry(body.str("dapper_id")) ?: throw ApiError(404, "unknown_dapper")
        val price = e.price?.takeIf { e.status == "active" } ?: throw ApiError(409, "not_for_sale")
        if (e.soldOut) throw ApiError(409, "sold_out")
        debit(u, price)
        val c = mint(u, e, "points")
        credit(u, -price, "acquire", c.id, "${e.name}. Serial ${c.serial}.")
        if (u.equipped == null) u.equipped = c.id
        settle(u)
        return obj("ok" to true, "serial" to c.serial, "balance" to u.points, "user_dapper_id" to c.id)
    }

    fun openDrop(u: User, body: JsonObject): JsonObject {
        when (body.str("source")) {
            "weekly" -> if (!dropReady(u)) throw ApiError(425, "drop_not_ready")
            "points" -> debit(u, EXTRA_DROP_POINTS)
            else -> throw ApiError(400, "bad_source")
        }
        val opened = u.dropsOpened + 1
        val r = rnd.nextDouble(100.0)
        var tier = when { r < 0.4 -> "black_orchid"; r < 8.0 -> "s"; r < 32.0 -> "a"; else -> "b" }
        val nearMiss = tier == "black_orchid"
        if (nearMiss) tier = "s"                            // the orchid stays in the vault
        if (opened % PITY_EVERY == 0 && tier == "b") tier = "a"
        val order = when (tier) { "s" -> listOf("s", "a", "b"); "a" -> listOf("a", "b"); else -> listOf("b", "a") }
        val pool = order.firstNotNullOfOrNull { t ->
            catalog.filter { it.tier == t && it.status == "active" && it.price != null && !it.soldOut }.takeIf { it.isNotEmpty() }
        } ?: throw ApiError(409, "sold_out")
        val e = pool[rnd.nextInt(pool.size)]
        u.dropsOpened = opened
        val c = mint(u, e, "drop")
        if (u.equipped == null) u.equipped = c.id
        val d = Drop(nextId("drp"), u.id, e.tier, e, c.serial, now()); drops += d
        if (body.str("source") == "points") credit(u, -EXTRA_DROP_POINTS, "drop_points", d.id, "Ran it back. ${e.name}.")
        else u.lastWeeklyDrop = now()
        settle(u)
        val result = obj("drop_id" to d.id, "tier" to d.tier, "orchid_near_miss" to nearMiss,
            "dapper" to catalogRow(e, u), "serial" to c.serial, "user_dapper_id" to c.id)
        return obj("ok" to true, "drop" to result, "balance" to u.points)
    }

    fun dropFeed() = obj("ok" to true, "feed" to drops.asReversed().take(30).map { d ->
        obj("tier" to d.tier, "opened_at" to iso(d.at), "dapper_name" to d.entry.name, "slug" to d.entry.slug,
            "image" to d.entry.slug, "handle" to users[d.userId]?.handle)
    })

    fun market(u: User): JsonObject {
        val rows = listings.values.reversed().map { l ->
            val e = l.copy.entry
            val last = sales.lastOrNull { it.first == e.id }?.second
            obj("id" to l.id, "points_price" to l.price, "created_at" to iso(l.at), "seller_id" to l.sellerId,
                "dapper_id" to e.id, "name" to e.name, "alias" to e.alias, "tier" to e.tier, "slug" to e.slug,
                "image" to e.slug, "specialty" to e.specialty, "response_secs" to e.responseSecs, "serial" to l.copy.serial,
                "seller_handle" to users[l.sellerId]?.handle, "mine" to (l.sellerId == u.id),
                "trend_pct" to last?.let { Math.round((l.price - it) * 1000.0 / it) / 10.0 })
        }
        val grail = catalog.firstOrNull { it.tier == "black_orchid" }?.let {
            obj("name" to it.name, "alias" to it.alias, "tier" to it.tier, "edition_size" to it.editionSize,
                "minted" to it.minted, "status" to it.status)
        }
        return obj("ok" to true, "listings" to rows, "grail" to grail)
    }

    fun list(u: User, body: JsonObject): JsonObject {
        val c = copies[body.str("user_dapper_id")]?.takeIf { it.ownerId == u.id } ?: throw ApiError(404, "not_owned")
        val price = body.long("points_price")?.takeIf { it > 0 } ?: throw ApiError(400, "bad_price")
        if (listingOf(c) != null) throw ApiError(409, "already_listed")
        if (u.equipped == c.id) u.equipped = null
        val l = Listing(nextId("lst"), c, u.id, price, now()); listings[l.id] = l
        return obj("ok" to true, "listing_id" to l.id)
    }

    fun cancel(u: User, body: JsonObject): JsonObject {
        val l = listings[body.str("listing_id")] ?: throw ApiError(404, "listing_not_found")
        if (l.sellerId != u.id) throw ApiError(403, "not_yours")
        listings.remove(l.id)
        return obj("ok" to true)
    }

    fun buy(u: User, body: JsonObject): JsonObject {
        val l = listings[body.str("listing_id")] ?: throw ApiError(404, "listing_not_found")
        if (l.sellerId == u.id) throw ApiError(409, "own_listing")
        debit(u, l.price)
        val seller = users.getValue(l.sellerId)
        val e = l.copy.entry
        listings.remove(l.id)
        if (seller.equipped == l.copy.id) seller.equipped = null
        l.copy.ownerId = u.id; l.copy.via = "exchange"; l.copy.at = now()
        if (u.equipped == null) u.equipped = l.copy.id
        credit(u, -l.price, "exchange_buy", l.id, "${e.name} #${l.copy.serial} from @${seller.handle}.")
        credit(seller, l.price, "exchange_sale", l.id, "${e.name} #${l.copy.serial} to @${u.handle}.")
        notify(seller, "sale", "${e.name} #${l.copy.serial} sold.", "+${l.price} points from @${u.handle}.", null)
        sales += e.id to l.price
        u.trades++; seller.trades++
        settle(u); settle(seller)
        return obj("ok" to true, "balance" to u.points, "user_dapper_id" to l.copy.id)
    }

    fun wallet(u: User, limit: Int) = obj("ok" to true, "balance" to u.points, "ledger" to u.ledger.asReversed().take(limit))

    fun records(u: User): JsonObject {
        val played = u.events.filter { it.str("kind") == "dap_played" }
        val byDapper = played.mapNotNull { entry(it.str("dapper_id")) }.groupingBy { it }.eachCount()
            .entries.sortedByDescending { it.value }.map { (e, n) -> obj("name" to e.name, "tier" to e.tier, "n" to n) }
        val byTier = drops.filter { it.userId == u.id }.groupingBy { it.tier }.eachCount()
            .entries.sortedByDescending { it.value }.map { (t, n) -> obj("tier" to t, "n" to n) }
        val ach = achievementsDef.map { a ->
            obj("key" to a.key, "title" to a.title, "blurb" to a.blurb, "earned_at" to u.achievements[a.key]?.let { iso(it) })
        }
        return obj("ok" to true, "daps_served" to played.size, "auto_daps" to played.count { it.str("source") == "auto" },
            "streak" to u.streak, "best_streak" to u.bestStreak, "drops_by_tier" to byTier, "by_dapper" to byDapper,
            "achievements" to ach)
    }

    fun notifications(u: User) = obj("ok" to true, "unread" to unread(u), "notifications" to u.notices.asReversed().map {
        obj("id" to it.id, "kind" to it.kind, "title" to it.title, "body" to it.body, "href" to it.href,
            "read_at" to it.readAt?.let { t -> iso(t) }, "created_at" to iso(it.at))
    })

    fun markRead(u: User, body: JsonObject): JsonObject {
        val ids = (body["ids"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }?.toSet()
        if (body.bool("all") != true && ids == null) throw ApiError(400, "bad_request")
        val marked = u.notices.filter { it.readAt == null && (ids == null || it.id in ids) }
        marked.forEach { it.readAt = now() }
        return obj("ok" to true, "marked" to marked.size, "unread" to unread(u))
    }

    fun autodapSet(u: User, body: JsonObject): JsonObject {
        val enabled = body.bool("enabled") ?: throw ApiError(400, "bad_request")
        val sens = body.long("sensitivity")?.toInt() ?: 5
        if (sens !in 1..10) throw ApiError(400, "bad_sensitivity")
        val room = body.str("room_mode")?.takeIf { it.isNotBlank() } ?: "social"
        u.autodap = obj("user_id" to u.id, "enabled" to if (enabled) 1 else 0, "sensitivity" to sens,
            "room_mode" to room, "quiet_hours" to body.str("quiet_hours"), "updated_at" to iso(now()))
        return obj("ok" to true, "profile" to u.autodap)
    }

    fun autodapEvent(u: User, body: JsonObject): JsonObject {
        val kind = body.str("kind")?.takeIf { it in AUTODAP_KINDS } ?: throw ApiError(400, "bad_kind")
        val source = body.str("source")?.takeIf { it.isNotBlank() } ?: throw ApiError(400, "bad_source")
        u.events += obj("kind" to kind, "source" to source, "dapper_id" to body.str("dapper_id"),
            "confidence" to body.dbl("confidence"), "room_tag" to body.str("room_tag"), "at" to iso(now()))
        settle(u)
        return obj("ok" to true, "events" to u.events.size)
    }

    fun heartbeat(u: User, body: JsonObject): JsonObject {
        u.heartbeats++
        u.lastHeartbeat = obj("device_id" to body.str("device_id"), "app_version" to body.str("app_version"), "at" to iso(now()))
        body.str("device_id")?.let { d -> devices[d]?.let { devices[d] = JsonObject(it + ("last_seen" to JsonPrimitive(iso(now())))) } }
        return obj("ok" to true, "server_time" to iso(now()))
    }

    fun telemetry(u: User, body: JsonObject): JsonObject {
        val events = body["events"] as? JsonArray ?: throw ApiError(400, "bad_batch")
        val batch = events.map { it as? JsonObject ?: throw ApiError(400, "bad_batch") }
        batch.forEach { telemetry += JsonObject(it + ("user_id" to JsonPrimitive(u.id)) + ("received_at" to JsonPrimitive(iso(now())))) }
        return obj("ok" to true, "accepted" to batch.size)
    }

    // ── releases ──

    fun publish(code: Int, name: String, notes: String, size: Long): JsonObject {
        if (code <= 0 || name.isBlank()) throw ApiError(400, "bad_release")
        if (releases.any { it.versionCode == code }) throw ApiError(409, "version_exists")
        val r = Release(code, name, notes, size, now()); releases += r
        return releaseJson(r)
    }

    fun releaseJson(r: Release) = obj("version_name" to r.versionName, "version_code" to r.versionCode,
        "size_bytes" to r.sizeBytes, "notes" to r.notes, "published_at" to iso(r.at))

    fun releaseIndex() = obj("ok" to true, "releases" to releases.sortedByDescending { it.versionCode }.map { releaseJson(it) })
}
