// Stand-in for TensorFlow Lite's Interpreter, whose served build carries only Android native code
// and cannot run here; written from LaughEngine's calls. It loads no model: run() scores a YAMNet-style
// float waveform window from simple features of the signal (energy, zero crossings, burst rhythm)
// into the class slots LaughEngine reads (laughter 13..18, speech 0..5, crowd 61..65).
package org.tensorflow.lite

import java.nio.ByteBuffer
import kotlin.math.abs
import kotlin.math.sqrt

class Interpreter(@Suppress("UNUSED_PARAMETER") model: ByteBuffer, @Suppress("UNUSED_PARAMETER") options: Options) {
    class Options {
        private var threads = 1

        /** Kept for the call's sake: the stand-in computes on the caller's thread. */
        fun setNumThreads(n: Int): Options = apply { threads = n }
    }

    /** [input] is a FloatArray waveform in [-1, 1]; [output] an Array<FloatArray> whose row 0 gets the scores. */
    fun run(input: Any, output: Any) {
        val x = input as FloatArray
        @Suppress("UNCHECKED_CAST")
        val s = (output as Array<FloatArray>)[0]
        s.fill(0f)
        if (x.isEmpty()) return
        var sumSq = 0.0
        var crossings = 0
        for (i in x.indices) {
            sumSq += x[i] * x[i]
            if (i > 0 && (x[i] >= 0f) != (x[i - 1] >= 0f)) crossings++
        }
        val rms = sqrt(sumSq / x.size)
        val zcr = crossings.toDouble() / x.size
        // Envelope in 20 ms frames (320 samples at 16 kHz).
        val env = DoubleArray(maxOf(1, x.size / FRAME)) { f ->
            var e = 0.0
            for (i in f * FRAME until minOf(x.size, (f + 1) * FRAME)) e += x[i] * x[i]
            sqrt(e / FRAME)
        }
        val mean = env.average()
        val cv = if (mean > 0) sqrt(env.sumOf { (it - mean) * (it - mean) } / env.size) / mean else 0.0
        // Bursts: the envelope rising over 1.2× its mean, with hysteresis at 0.6×.
        val onsets = ArrayList<Int>()
        var on = false
        for (f in env.indices) {
            if (!on && env[f] > mean * 1.2) { on = true; onsets += f } else if (on && env[f] < mean * 0.6) on = false
        }
        // Laughter is a train of evenly spaced "ha" bursts, about 4 to 8 a second (6 to 13 frames
        // apart); speech syllables come at uneven gaps.
        val gaps = onsets.zipWithNext { a, b -> (b - a).toDouble() }
        val g = if (gaps.isEmpty()) 0.0 else gaps.average()
        val evenness = if (gaps.size >= 2) 1.0 - gaps.sumOf { abs(it - g) } / gaps.size / g else 0.0
        val regular = ((evenness - 0.75) / 0.2).coerceIn(0.0, 1.0) * if (g in 6.0..13.0) 1.0 else 0.3
        val burstFit = when (onsets.size) { in 3..9 -> 1.0; 2, 10, 11 -> 0.4; else -> 0.0 }
        val loud = ((rms - 0.01) / 0.04).coerceIn(0.0, 1.0)
        val modulated = ((cv - 0.3) / 0.5).coerceIn(0.0, 1.0)
        val laugh = loud * modulated * burstFit * regular
        val speech = loud * modulated * (1.0 - regular) * if (onsets.size >= 2) 0.9 else 0.3
        val crowd = loud * (1.0 - (cv / 0.4).coerceIn(0.0, 1.0)) * ((zcr - 0.1) / 0.2).coerceIn(0.0, 1.0)
        // Laugh classes split by pitch: bright (many crossings) leans giggle, dark leans belly laugh.
        val bright = (zcr / 0.2).coerceIn(0.0, 1.0)
        val split = doubleArrayOf(0.45, 0.05, 0.2 * bright, 0.1, 0.2 * (1 - bright), 0.15)
        for (i in split.indices) put(s, 13 + i, laugh * split[i])
        for (i in 0..5) put(s, i, speech * if (i == 0) 0.5 else 0.1)
        for (i in 61..65) put(s, i, crowd * 0.2)
    }

    fun close() = Unit

    private fun put(s: FloatArray, i: Int, v: Double) { if (i < s.size) s[i] = v.toFloat() }

    private companion object { const val FRAME = 320 }
}
