package com.briteria.dapp.data

import com.briteria.dapp.BuildConfig
import kotlin.jvm.Volatile
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

/**
 * Usage telemetry.
 *
 * Events are tagged with [installId] when it is set. Logging is skipped
 * while [enabled] is false.
 *
 * Batched: events accumulate in memory and flush on a flush() call or
 * after 8 events, whichever comes first. Network failures are silent —
 * we never back-pressure the UI on telemetry.
 */
class Telemetry(private val api: Api, private val scope: CoroutineScope) {

    @Volatile var enabled: Boolean = true

    @Volatile var installId: String? = null

    private val queue = ConcurrentLinkedQueue<Event>()

    fun log(kind: String, vararg meta: Pair<String, String>) {
        if (!enabled) return
        // Once more than 200 events are waiting, new events are dropped. Up to 201 can be held.
        if (queue.size > 200) return // safety valve: never let the queue grow unbounded
        queue.add(Event(kind = kind, meta = meta.toMap(), at = System.currentTimeMillis()))
        if (queue.size >= 8) flush()
    }

    fun flush() {
        if (queue.isEmpty()) return
        val batch = mutableListOf<Event>()
        // At most 25 events go per flush. Any others stay queued for the next call.
        while (batch.size < 25) {
            val e = queue.poll() ?: break
            batch.add(e)
        }
        // Another thread may have drained the queue since the isEmpty check.
        if (batch.isEmpty()) return
        // Events leave the queue before sending, and runCatching swallows any failure, so a failed
        // batch is lost.
        scope.launch(Dispatchers.IO) {
            runCatching {
                val payload = buildJsonObject {
                    put("events", buildJsonArray {
                        for (e in batch) {
                            add(buildJsonObject {
                                put("kind", JsonPrimitive(e.kind))
                                put("platform", JsonPrimitive("android"))
                                put("app_version", JsonPrimitive(BuildConfig.VERSION_NAME))
                                // installId is read when the batch is built, not when the event
                                // was logged.
                                installId?.let { put("install_id", JsonPrimitive(it)) }
                                if (e.meta.isNotEmpty()) {
                                    put("meta", buildJsonObject {
                                        for ((k, v) in e.meta) put(k, JsonPrimitive(v))
                                    })
                                }
                            })
                        }
                    })
                }
                api.telemetry(payload)
            }
        }
    }

    private data class Event(val kind: String, val meta: Map<String, String>, val at: Long)
}
