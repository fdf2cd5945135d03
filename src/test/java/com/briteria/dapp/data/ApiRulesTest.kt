/*
 * Checks how Api turns failed calls into ApiException values (error code, HTTP code and friendly
 * text) and how Telemetry batches events. Each Api is built against a base URL passed through a
 * system property. The first test uses a closed port, the shared account server and a throwaway
 * HttpServer that replays queued replies. The second test pairs a fresh account and reads back
 * what the server received.
 */
package com.briteria.dapp.data

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import stubs.server.AccountServer

/** Api's error rules and Telemetry's batching, against the account server stand-in. */
class ApiRulesTest {
    /**
     * One account server is shared by every test in the class, started before the first test and
     * stopped after the last.
     */
    companion object {
        lateinit var server: AccountServer
        @BeforeClass @JvmStatic fun up() { server = AccountServer().start(0) }
        @AfterClass @JvmStatic fun down() = server.stop()
    }

    /** An Api aimed at [base]; the base URL is read when the Api is built. */
    private fun api(base: String, token: String? = null): Api {
        // The previous value is saved so that the finally block can restore it, or clear it if it
        // was unset, and one test's base URL never leaks into a later Api.
        val old = System.getProperty("dapp.api.base")
        System.setProperty("dapp.api.base", base)
        return try { Api { token } } finally { if (old == null) System.clearProperty("dapp.api.base") else System.setProperty("dapp.api.base", old) }
    }
    /**
     * A call that returns normally makes the try yield null, and the elvis turns that into an
     * AssertionError; exceptions other than ApiException propagate unchanged.
     */
    private fun failure(call: suspend () -> Any?): ApiException =
        runBlocking { try { call(); null } catch (e: ApiException) { e } } ?: throw AssertionError("the call did not fail")
    /**
     * Polls every 20 ms for up to 10 s; once the deadline passes with the condition still false,
     * check throws IllegalStateException.
     */
    private fun waitFor(cond: () -> Boolean) { val end = System.currentTimeMillis() + 10_000; while (!cond()) { check(System.currentTimeMillis() < end); Thread.sleep(20) } }

    @Test fun errorsBecomeTheServersErrorOrHttpCodeAndOfflineIsZero() {
        // Binding port 0 and closing the socket at once gives a port with no listener, so the
        // connection is refused, and Api reports that as "offline" with code 0.
        val closed = ServerSocket(0).use { it.localPort }
        failure { api("http://127.0.0.1:$closed").bootstrap() }.let { assertEquals("offline", it.error); assertEquals(0, it.code) }
        failure { api(server.baseUrl).bootstrap() }.let { assertEquals("unauthorized", it.error); assertEquals(401, it.code) }
        failure { api(server.baseUrl).pair("ZZZZZZ", "m", "1") }.let { assertEquals("That code didn't take.", it.friendly); assertEquals(400, it.code) }

        // Reply shapes the stand-in never sends: a plain HTTP endpoint answers with the next one queued.
        val replies = ArrayDeque<Pair<Int, String>>()
        val raw = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val (status, body) = synchronized(replies) { replies.removeFirst() }
                val bytes = body.toByteArray()
                // With com.sun's HttpServer, a length of -1 means no body, while 0 would mean
                // chunked, so an empty reply needs -1.
                ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            start()
        }
        try {
            val a = api("http://127.0.0.1:${raw.address.port}", token = "t")
            fun reply(status: Int, body: String) = synchronized(replies) { replies.addLast(status to body) }
            // Each reply is queued just before the call that consumes it; an empty 503 body still
            // yields "http_503" and the friendly text for that status.
            reply(503, ""); failure { a.market() }.let { assertEquals("http_503", it.error); assertEquals(503, it.code); assertEquals("The server tripped. Try again.", it.friendly) }
            // "ok":false with no error field falls back to "http_<status>", even when the status
            // is 200.
            reply(200, """{"ok":false}"""); failure { a.market() }.let { assertEquals("http_200", it.error) }
            // The string "false" in "ok" is still treated as a failure, the body's error field is
            // used, and the code stays the HTTP status, 200.
            reply(200, """{"ok":"false","error":"drop_not_ready"}"""); failure { a.market() }.let { assertEquals("drop_not_ready", it.error); assertEquals(200, it.code) }
            reply(404, """{"error":"not_found"}"""); failure { a.market() }.let { assertEquals("Not found.", it.friendly) }
            reply(200, """{"ok":true,"listings":[{"id":"l1","points_price":5}]}""")
            assertEquals(5L, runBlocking { a.market() }.listings.single().points_price)
        } finally { raw.stop(0) }
    }

    /**
     * Seven events stay buffered and the eighth sends all eight in order, each stamped with the
     * install id. Events logged while disabled are dropped rather than held, so after re-enabling,
     * one log and a flush bring the total to 9, not 18.
     */
    @Test fun telemetryFlushesAtEightAndStaysQuietWhenDisabled() {
        val email = "tele@stand-in.local"
        val token = runBlocking { api(server.baseUrl).pair(server.issuePairingCode(email), "m", "1").token }
        val t = Telemetry(api(server.baseUrl, token), CoroutineScope(Dispatchers.IO))
        t.installId = "iid1"
        // Each kind is a JSON element whose toString keeps its quotes, so they are trimmed here;
        // the install_id check compares against the quoted form for the same reason.
        fun sent() = server.telemetryEvents().map { it["kind"].toString().trim('"') }
        repeat(7) { t.log("e$it") }
        // The 300 ms sleep only gives a window: nothing sent within it is taken as proof that
        // seven events do not flush.
        Thread.sleep(300); assertEquals(emptyList<String>(), sent())
        t.log("e7")
        waitFor { sent().size == 8 }
        assertEquals((0..7).map { "e$it" }, sent())
        assertTrue(server.telemetryEvents().all { it["install_id"].toString() == "\"iid1\"" })
        t.enabled = false
        repeat(9) { t.log("off") }; t.flush()
        t.enabled = true
        t.log("last"); t.flush()
        waitFor { sent().size == 9 }
        assertEquals("last", sent().last())
    }
}
