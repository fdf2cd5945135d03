package com.briteria.dapp.autodap

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.SystemClock
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt
import kotlinx.serialization.Serializable
import org.tensorflow.lite.Interpreter

/**
 * The laugh engine: the device is the microphone.
 *
 * Listens in hops, classifies each window with YAMNet and reports a live
 * state per hop. A laugh that clears [needed] opens a short tail; the crowd
 * level heard in that tail decides between a room laugh and a solo laugh.
 * A trained [Profile] may nudge the confidence of a verdict.
 */
class LaughEngine(
    private val context: Context,
    private val onState: (LiveState) -> Unit,
    private val onVerdict: (Verdict) -> Unit,
) {
    data class LiveState(
        val level: Float,
        val listening: Boolean,
        val laugh: Float = 0f,
        val heard: String? = null,
        val peak: Float = 0f, // highest laugh score over the last few hops
        val needed: Float = 0f, // the threshold a single read has to clear
    )

    sealed interface Verdict {
        data class SoloLaugh(val confidence: Double) : Verdict
        data class RoomLaugh(val confidence: Double) : Verdict
    }

    @Serializable
    data class Profile(
        val v: Int = 1,
        val takes: Int = 0,
        /**
         * Laugh-class score distribution, one entry per [LAUGH_CLASSES]
         * index, averaged over the calibration takes. Empty on v1 profiles.
         */
        val subclass: List<Double> = emptyList(),
        val meanRms: Double = 0.0,
        val meanLaugh: Double = 0.0,
    ) {
        /** True when the profile is v2 or later and carries one score per laugh class. */
        val trainedForV2: Boolean get() = v >= 2 && subclass.size == LAUGH_CLASSES.size
    }

    private val sampleRate = 16000
    private val windowSize = 15600 // YAMNet's ~0.975 s
    private val hopSize = 7800 // 50% overlap → a read every ~0.49 s

    private var interpreter: Interpreter? = null
    @Volatile
    private var running = false
    /** Bumped on each start, so a worker from an earlier start stops even if running is true again. */
    @Volatile
    private var generation = 0
    private var thread: Thread? = null
    var sensitivity: Int = 5 // 1..10
    var profile: Profile? = null

    /**
     * One row of 521 scores, the YAMNet class count.
     */
    private val scores = arrayOf(FloatArray(521))
    private val recentLaugh = ArrayDeque<Double>()
    private var lastVerdictAt = 0L
    private var pendingTrigger: Trigger? = null
    private var prevLaugh = 0.0

    private fun ensureInterpreter(): Interpreter? {
        interpreter?.let { return it }
        return runCatching {
            val model = context.assets.open(MODEL_ASSET).use { it.readBytes() }
            val buf = ByteBuffer.allocateDirect(model.size).order(ByteOrder.nativeOrder())
            buf.put(model)
            (buf as Buffer).rewind()
            val opts = Interpreter.Options().apply { setNumThreads(2) }
            Interpreter(buf, opts)
        }.getOrNull()?.also { interpreter = it }
    }

    @Suppress("MissingPermission")
    private fun openRecord(): AudioRecord {
        val minBuf = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        return AudioRecord(
            MediaRecorder.AudioSource.MIC, sampleRate,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuf, windowSize * 4),
        )
    }

    fun start() {
        if (running) return
        running = true
        val gen = ++generation
        recentLaugh.clear()
        pendingTrigger = null
        prevLaugh = 0.0
        thread = Thread {
            val interp = ensureInterpreter()
            val ring = FloatArray(windowSize)
            val chunk = ShortArray(hopSize)
            var record: AudioRecord? = null
            var shortReads = 0
            // Any exception ends the loop but still reaches the stop and release below.
            runCatching {
                while (running && gen == generation) {
                    val r = record ?: openRecord().also {
                        record = it
                        // If startRecording fails, reads keep coming back short, so the record
                        // gets recreated after four tries.
                        runCatching { it.startRecording() }
                        shortReads = 0
                    }
                    var got = 0
                    while (got < hopSize && running && gen == generation) {
                        val n = r.read(chunk, got, hopSize - got)
                        if (n <= 0) break
                        got += n
                    }
                    // The partial hop is dropped rather than shifted into the window.
                    if (got < hopSize) {
                        // short read: after several in a row, recreate the
                        // record rather than spin on a dead reader
                        if (++shortReads >= 4) {
                            runCatching { r.stop() }
                            runCatching { r.release() }
                            record = null
                            shortReads = 0
                        }
                        Thread.sleep(150)
                        continue
                    }
                    // Only consecutive short reads count toward recreating the record.
                    shortReads = 0
                    // Slides the window by one hop: the newer half moves to the front and the
                    // fresh hop fills the back, so each window overlaps the last by 7800 samples.
                    System.arraycopy(ring, hopSize, ring, 0, windowSize - hopSize)
                    var sumSq = 0.0
                    for (i in 0 until hopSize) {
                        // Scales 16-bit PCM to [-1, 1).
                        val f = chunk[i] / 32768f
                        ring[windowSize - hopSize + i] = f
                        sumSq += f * f
                    }
                    val rms = sqrt(sumSq / hopSize)
                    val read = interp?.let { classify(it, ring) }

                    // An rms of about 0.111 or more shows as full level.
                    val level = (rms * 9).toFloat().coerceIn(0f, 1f)
                    // A hop with no classification counts as 0 in the recent peak.
                    recentLaugh.addLast(read?.laugh ?: 0.0)
                    while (recentLaugh.size > 5) recentLaugh.removeFirst()
                    onState(
                        LiveState(
                            level, true, (read?.laugh ?: 0.0).toFloat(), read?.headline,
                            (recentLaugh.maxOrNull() ?: 0.0).toFloat(), needed().toFloat(),
                        ),
                    )

                    if (read != null) evaluate(read, rms)
                }
            }
            runCatching { record?.stop() }
            runCatching { record?.release() }
            onState(LiveState(0f, false))
        }.apply {
            priority = Thread.NORM_PRIORITY
            start()
        }
    }

    fun stop() {
        running = false
        // Does not wait for the thread: it exits once its current read returns and it sees running
        // is false, or that a later start has replaced it.
        thread = null
    }

    fun release() {
        stop()
        // Waits for a classification in progress on the listening thread before closing.
        runCatching { interpreter?.let { synchronized(it) { it.close() } } }
        interpreter = null
    }

    private data class Trigger(
        val at: Long,
        val laugh: Double,
        val rms: Double,
        val confidence: Double,
        var tailHops: Int = 0,
        var tailCrowdMax: Double = 0.0,
    )

    /** One classified window: summed class-group scores plus the per-class laugh scores. */
    private data class Read(val laugh: Double, val speech: Double, val crowd: Double, val subclass: DoubleArray, val headline: String?)

    private fun classify(interp: Interpreter, window: FloatArray): Read? = runCatching {
        synchronized(interp) { interp.run(window, scores) }
        val s = scores[0]
        val subclass = DoubleArray(LAUGH_CLASSES.size) { i -> s[LAUGH_CLASSES[i]].toDouble() }
        val laugh = subclass.sum() // sum of all laugh-class scores
        val speech = SPEECH_CLASSES.sumOf { s[it].toDouble() }
        val crowd = CROWD_CLASSES.sumOf { s[it].toDouble() }
        val headline = when {
            laugh >= 0.30 -> "A certified laugh."
            laugh >= 0.12 -> "Something laugh-shaped."
            crowd >= 0.20 -> "A whole room."
            speech >= 0.45 -> "Talk. Not the assignment."
            else -> null
        }
        Read(laugh, speech, crowd, subclass, headline)
    }.getOrNull()

    /** The laugh score a single read has to clear at the current sensitivity. */
    fun needed(): Double = 0.035 + (10 - sensitivity.coerceIn(1, 10)) * 0.026

    private fun evaluate(read: Read, rms: Double) {
        // Monotonic: a wall-clock change cannot stretch or skip the debounce.
        val now = SystemClock.elapsedRealtime()
        // While a trigger is pending, every read only feeds its tail, and no new trigger can start
        // until the verdict is out.
        pendingTrigger?.let { trig ->
            trig.tailHops++
            if (read.crowd > trig.tailCrowdMax) trig.tailCrowdMax = read.crowd
            if (trig.tailHops >= 3) { // ~1.5s tail collected: the verdict
                pendingTrigger = null
                lastVerdictAt = now
                // Clearing prevLaugh stops a two-read trigger from pairing a read from before the
                // verdict with one after it.
                prevLaugh = 0.0
                // This uses the same 0.20 crowd level as the "A whole room." headline.
                if (trig.tailCrowdMax >= 0.20) {
                    onVerdict(Verdict.RoomLaugh(trig.confidence))
                } else {
                    onVerdict(Verdict.SoloLaugh(trig.confidence))
                }
            }
            return
        }
        // During the debounce prevLaugh still tracks the latest read, so the first read after it
        // can pair with the last read inside it.
        if (now - lastVerdictAt < 5000) { prevLaugh = read.laugh; return } // 5s debounce
        val need = needed()
        val oneBig = read.laugh >= need
        // Two reads in a row can trigger together. At need 0.165, each must reach 0.099 and the
        // pair must sum to 0.2475, so 0.12 then 0.13 qualifies.
        val twoSmall = read.laugh >= need * 0.6 && prevLaugh >= need * 0.6 && read.laugh + prevLaugh >= need * 1.5
        prevLaugh = read.laugh
        if (oneBig || twoSmall) {
            // For example, a laugh score of 0.3 gives 0.8. Scores of 0.49 or more cap at 0.99.
            var conf = (read.laugh + 0.5).coerceIn(0.0, 0.99)
            // A trained profile nudges the confidence by subclass similarity,
            // centered on a neutral 0.5.
            val prof = profile
            if (prof != null && prof.trainedForV2) {
                val sim = cosine(read.subclass, prof.subclass)
                // The nudge spans ±0.1: a similarity of 1 adds 0.1, 0 subtracts 0.1, and 0.5
                // leaves conf unchanged.
                conf = (conf + (sim - 0.5) * 0.2).coerceIn(0.05, 0.99)
            }
            pendingTrigger = Trigger(now, read.laugh, rms, conf)
        }
    }

    private fun cosine(a: DoubleArray, b: List<Double>): Double {
        var dot = 0.0
        var na = 0.0
        var nb = 0.0
        for (i in a.indices) {
            // Profile entries missing past the end of b count as 0.
            val y = b.getOrElse(i) { 0.0 }
            dot += a[i] * y
            na += a[i] * a[i]
            nb += y * y
        }
        // 0.5 is the value that gives zero nudge in evaluate.
        if (na <= 0.0 || nb <= 0.0) return 0.5 // neutral: no signal either way, no nudge
        return (dot / (sqrt(na) * sqrt(nb))).coerceIn(0.0, 1.0)
    }

    // ----- calibration -----

    /** One short take (~2.6s): capture, run windows, keep the take's
     *  peak laugh score with its subclass scores, plus the mean rms. */
    @Suppress("MissingPermission")
    fun captureTake(onLevel: (Float) -> Unit): Profile? {
        val interp = ensureInterpreter() ?: return null
        val record = openRecord()
        // 41600 samples, which gives windows starting at 0, 7800, 15600 and 23400.
        val durSamples = sampleRate * 26 / 10
        val audio = FloatArray(durSamples)
        return try {
            record.startRecording()
            val chunk = ShortArray(1600)
            var filled = 0
            while (filled < durSamples) {
                val n = record.read(chunk, 0, minOf(chunk.size, durSamples - filled))
                // A read error ends capture early. With less than one full window, bestSub stays
                // null and the take returns null.
                if (n <= 0) break
                var sumSq = 0.0
                for (i in 0 until n) {
                    val f = chunk[i] / 32768f
                    audio[filled + i] = f
                    sumSq += f * f
                }
                filled += n
                onLevel((sqrt(sumSq / n) * 9).toFloat().coerceIn(0f, 1f))
            }
            record.stop()
            // max-pool over the windows: keep the strongest laugh window
            var bestLaugh = 0.0
            var bestSub: DoubleArray? = null
            var start = 0
            while (start + windowSize <= filled) {
                val r = classify(interp, audio.copyOfRange(start, start + windowSize))
                if (r != null && r.laugh > bestLaugh) {
                    bestLaugh = r.laugh
                    bestSub = r.subclass
                }
                start += hopSize
            }
            val sub = bestSub ?: return null
            if (bestLaugh < 0.06) return null // no laugh heard → not a usable take
            var sumSq = 0.0
            for (i in 0 until filled) sumSq += audio[i] * audio[i]
            // meanRms covers the whole take, not just the best window.
            Profile(2, 1, sub.toList(), sqrt(sumSq / maxOf(filled, 1)), bestLaugh)
        } catch (t: Throwable) {
            null
        } finally {
            runCatching { record.release() }
        }
    }

    companion object {
        private const val MODEL_ASSET = "autodap/yamnet.tflite"

        // YAMNet output indices counted as laughter
        val LAUGH_CLASSES = intArrayOf(13, 14, 15, 16, 17, 18)

        // YAMNet output indices counted as speech
        val SPEECH_CLASSES = intArrayOf(0, 1, 2, 3, 4, 5)

        // YAMNet output indices counted as crowd noise
        val CROWD_CLASSES = intArrayOf(61, 62, 63, 64, 65)

        /** Fold captured takes into one profile: the element-wise mean of
         *  the subclass scores of every take that carries them, plus the
         *  mean rms and mean laugh of those takes. Returns null when no
         *  take carries subclass scores. */
        fun merge(takes: List<Profile>): Profile? {
            // The second check already covers the first. Short subclass lists are padded with 0
            // when summed below.
            val trained = takes.filter { it.trainedForV2 || it.subclass.isNotEmpty() }
            if (trained.isEmpty()) return null
            val width = LAUGH_CLASSES.size
            val avg = DoubleArray(width)
            for (take in trained) {
                for (i in 0 until width) avg[i] += take.subclass.getOrElse(i) { 0.0 }
            }
            for (i in 0 until width) avg[i] /= trained.size.toDouble()
            return Profile(
                v = 2,
                takes = trained.size,
                subclass = avg.toList(),
                meanRms = trained.map { it.meanRms }.average(),
                meanLaugh = trained.map { it.meanLaugh }.average(),
            )
        }
    }
}
