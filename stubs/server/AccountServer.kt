// Stand-in for the app's account server, which cannot be had here: written from the app's calls
// (data/Api.kt, Repo.kt and the DTOs they decode), for tests and the local start only.
// Plain HTTP on 127.0.0.1, JSON in and out, all state in memory (see AccountBook.kt).
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * The account server stand-in. [clock] gives the current time in ms (tests may pass a movable one
 * to step past the daily check-in or the weekly drop timer); [random] drives drop rolls, codes and tokens.
 */
class AccountServer(clock: () -> Long = System::currentTimeMillis, random: Random = Random.Default) {
    companion object {
        const val DEFAULT_EMAIL = "player@stand-in.local"
        const val DEFAULT_NAME = "Stand-in Player"
    }

    private val book = AccountBook(clock, random)
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    private val calls = java.util.concurrent.ConcurrentLinkedQueue<String>()

    private class Call(val user: User?, val body: JsonObject, val query: Map<String, String>)
    private class Route(val method: String, val auth: Boolean, val fn: (Call) -> JsonObject)

    private val routes: Map<String, Route> = mapOf(
        // auth
        "/api/auth/google-native" to Route("POST", false) { book.googleNative(it.body) },
        "/api/app/pair" to Route("POST", false) { book.pair(it.body) },
        "/api/auth/checkin" to Route("POST", true) { book.checkin(it.user!!) },
        // app
        "/api/app/bootstrap" to Route("GET", true) { book.bootstrap(it.user!!) },
        "/api/app/heartbeat" to Route("POST", true) { book.heartbeat(it.user!!, it.body) },
        "/api/app/telemetry" to Route("POST", true) { book.telemetry(it.user!!, it.body) },
        "/api/app/autodap-event" to Route("POST", true) { book.autodapEvent(it.user!!, it.body) },
        // account
        "/api/account/rotation" to Route("GET", true) { c -> obj("ok" to true, "rotation" to book.rotation(c.user!!)) },
        "/api/account/rotation/equip" to Route("POST", true) { book.equip(it.user!!, it.body) },
        "/api/account/catalog" to Route("GET", true) { c -> obj("ok" to true, "catalog" to book.catalog.map { book.catalogRow(it, c.user) }) },
        "/api/account/catalog/acquire" to Route("POST", true) { book.acquire(it.user!!, it.body) },
        "/api/account/drops/status" to Route("GET", true) { c -> obj("ok" to true, "drops" to book.dropStatus(c.user!!)) },
        "/api/account/drops/feed" to Route("GET", true) { book.dropFeed() },
        "/api/account/drops/open" to Route("POST", true) { book.openDrop(it.user!!, it.body) },
        "/api/account/exchange/market" to Route("GET", true) { book.market(it.user!!) },
        "/api/account/exchange/buy" to Route("POST", true) { book.buy(it.user!!, it.body) },
        "/api/account/exchange/list" to Route("POST", true) { book.list(it.user!!, it.body) },
        "/api/account/exchange/cancel" to Route("POST", true) { book.cancel(it.user!!, it.body) },
        "/api/account/wallet" to Route("GET", true) { c ->
            book.wallet(c.user!!, (c.query["limit"]?.toIntOrNull() ?: 50).coerceIn(1, 200))
        },
        "/api/account/records" to Route("GET", true) { book.records(it.user!!) },
        "/api/account/notifications" to Route("GET", true) { book.notifications(it.user!!) },
        "/api/account/notifications/read" to Route("POST", true) { book.markRead(it.user!!, it.body) },
        "/api/account/autodap" to Route("GET", true) { c -> obj("ok" to true, "profile" to c.user!!.autodap) },
        "POST /api/account/autodap" to Route("POST", true) { book.autodapSet(it.user!!, it.body) },
        // console side and releases (no account token)
        "/api/console/code" to Route("POST", false) { c ->
            val pc = book.issueCode(c.body.str("email") ?: DEFAULT_EMAIL, c.body.str("name") ?: DEFAULT_NAME.takeIf { c.body.str("email") == null })
            obj("ok" to true, "code" to pc.code, "email" to pc.email, "expires_at" to iso(pc.issuedAt + AccountBook.CODE_TTL_MS))
        },
        "/api/releases/index" to Route("GET", false) { book.releaseIndex() },
        "/api/releases/publish" to Route("POST", false) { c ->
            val code = c.body.long("version_code")?.toInt() ?: throw ApiError(400, "bad_release")
            val name = c.body.str("version_name") ?: throw ApiError(400, "bad_release")
            obj("ok" to true, "release" to book.publish(code, name, c.body.str("notes") ?: "", c.body.long("size_bytes") ?: 0))
        },
    )

    /** Starts listening on 127.0.0.1:[port] (0 picks a free port). Returns this server. */
    fun start(port: Int = 0): AccountServer {
        check(server == null) { "already started" }
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        val p = Executors.newFixedThreadPool(4) { r -> Thread(r, "account-server").apply { isDaemon = true } }
        s.createContext("/") { ex -> handle(ex) }
        s.executor = p
        s.start()
        server = s; pool = p
        return this
    }

    val port: Int get() = server?.address?.port ?: error("not started")
    val baseUrl: String get() = "http://127.0.0.1:$port"

    fun stop() {
        server?.stop(0); pool?.shutdownNow()
        server = null; pool = null
    }

    // ── Kotlin API for tests and the local start ──

    /** Issues a one-time pairing code (6 chars, A–Z0–9, valid 10 minutes) for [email], creating the account if new. */
    fun issuePairingCode(email: String = DEFAULT_EMAIL, name: String? = null): String = synchronized(book) {
        book.issueCode(email, name ?: DEFAULT_NAME.takeIf { email == DEFAULT_EMAIL }).code
    }

    /** Adds a release to the index; returns it as a release-index row. */
    fun publishRelease(versionCode: Int, versionName: String, notes: String, sizeBytes: Long = 0): JsonObject =
        synchronized(book) { book.publish(versionCode, versionName, notes, sizeBytes) }

    /** Number of heartbeats received from [email]'s account (0 if unknown). */
    fun heartbeats(email: String = DEFAULT_EMAIL): Int = synchronized(book) { book.byEmail(email)?.heartbeats ?: 0 }

    /** The last heartbeat from [email]: device_id, app_version, at. */
    fun lastHeartbeat(email: String = DEFAULT_EMAIL): JsonObject? = synchronized(book) { book.byEmail(email)?.lastHeartbeat }

    /** Every telemetry event received, oldest first, each with user_id and received_at added. */
    fun telemetryEvents(): List<JsonObject> = synchronized(book) { book.telemetry.toList() }

    /** The autodap events [email] reported, oldest first. */
    fun autodapEvents(email: String = DEFAULT_EMAIL): List<JsonObject> = synchronized(book) { book.byEmail(email)?.events?.toList() ?: emptyList() }

    /** The points balance of [email], or null if there is no such account. */
    fun points(email: String = DEFAULT_EMAIL): Long? = synchronized(book) { book.byEmail(email)?.points }

    /** Credits (or, negative, debits) [email]'s points with a ledger line; creates the account if new. */
    fun grantPoints(email: String = DEFAULT_EMAIL, amount: Long, note: String = "Console grant."): Long = synchronized(book) {
        val u = book.userFor(email, null); book.credit(u, amount, "grant", null, note); u.points
    }

    /** The calls answered since the last take, oldest first, as "POST /api/app/telemetry 200". */
    fun takeCalls(): List<String> = generateSequence { calls.poll() }.toList()

    // ── HTTP ──

    private fun handle(ex: HttpExchange) {
        val (status, out) = try {
            val path = ex.requestURI.path.trimEnd('/').ifEmpty { "/" }
            val route = routes["${ex.requestMethod} $path"] ?: routes[path] ?: throw ApiError(404, "not_found")
            if (route.method != ex.requestMethod) throw ApiError(405, "method_not_allowed")
            val raw = ex.requestBody.use { it.readBytes() }.decodeToString()
            val body = if (raw.isBlank()) JsonObject(emptyMap())
                else runCatching { Json.parseToJsonElement(raw) as JsonObject }.getOrElse { throw ApiError(400, "bad_json") }
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }
            synchronized(book) {
                val user = if (!route.auth) null else {
                    val token = ex.requestHeaders.getFirst("authorization")?.takeIf { it.startsWith("Bearer ", true) }?.substring(7)?.trim()
                    book.tokens[token]?.let { book.users[it] } ?: throw ApiError(401, "unauthorized")
                }
                200 to route.fn(Call(user, body, query))
            }
        } catch (e: ApiError) {
            e.status to obj("ok" to false, "error" to e.code)
        } catch (e: Exception) {
            500 to obj("ok" to false, "error" to "server_error", "detail" to e.toString())
        }
        calls += "${ex.requestMethod} ${ex.requestURI.path} $status"
        val bytes = out.toString().encodeToByteArray()
        ex.responseHeaders.set("content-type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

/** Local start: `AccountServer [port]` (default 8787). Prints the address and one pairing code, then runs until killed. */
fun main(args: Array<String>) {
    val server = AccountServer().start(args.getOrNull(0)?.toIntOrNull() ?: 8787)
    println("account server stand-in on ${server.baseUrl}")
    println("pairing code for ${AccountServer.DEFAULT_EMAIL}: ${server.issuePairingCode()}")
    println("more codes: curl -X POST ${server.baseUrl}/api/console/code -d '{\"email\":\"you@example.com\"}'")
    Thread.currentThread().join()
}
