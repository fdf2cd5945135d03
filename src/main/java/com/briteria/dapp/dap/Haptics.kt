package com.briteria.dapp.dap

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/**
 * Plays the app's vibration patterns. Degrades to silence on devices without a vibrator
 * (`hasVibrator()` checked per call).
 */
class Haptics(context: Context) {
    /**
     * From API 31 (S) the vibrator comes from VibratorManager. Older releases use the deprecated
     * VIBRATOR_SERVICE.
     */
    private val vibrator: Vibrator =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (context.getSystemService(
                Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }

    /** Global enable switch. */
    var enabled: Boolean = true

    /**
     * Each index is one segment, alternating off and on, with a duration in ms and an amplitude
     * from 0 to 255. Both arrays must be the same length.
     */
    private fun fire(timings: LongArray, amplitudes: IntArray) {
        if (!enabled || !vibrator.hasVibrator()) return
        // A repeat index of -1 plays the waveform once. Exceptions, such as those from mismatched
        // arrays or a denied permission, are swallowed so haptics never crash the caller.
        runCatching { vibrator.vibrate(VibrationEffect.createWaveform(timings, amplitudes, -1)) }
    }

    /** A keyboard key / button press — light and crisp. */
    fun press() = fire(longArrayOf(0, 18), intArrayOf(0, 90))

    /** Screen-change tick: a soft pulse. */
    fun tick() = fire(longArrayOf(0, 24), intArrayOf(0, 120))

    /** A per-tier signature pattern; unknown tiers get a single short pulse. */
    fun signature(tier: String) = when (tier) {
        // Three rising pulses.
        "a" -> fire(longArrayOf(0, 24, 60, 32, 60, 46), intArrayOf(0, 100, 0, 160, 0, 220))
        // Two even strikes.
        "b" -> fire(longArrayOf(0, 30, 80, 30), intArrayOf(0, 140, 0, 140))
        // A hard strike followed by two lighter ones.
        "s" -> fire(longArrayOf(0, 70, 130, 34, 60, 34), intArrayOf(0, 255, 0, 180, 0, 180))
        "black_orchid" -> fire(longArrayOf(0, 120, 160, 40, 90, 40, 90, 160),
            intArrayOf(0, 255, 0, 200, 0, 200, 0, 255))
        else -> fire(longArrayOf(0, 28), intArrayOf(0, 110))
    }

    /** Reveal pattern: s/black_orchid get a rising four-step build, other tiers a short double pulse. */
    fun dropReveal(tier: String) = when (tier) {
        "s", "black_orchid" ->
            fire(longArrayOf(0, 20, 40, 20, 40, 20, 40, 110),
                intArrayOf(0, 80, 0, 120, 0, 170, 0, 255))
        else -> fire(longArrayOf(0, 20, 50, 42), intArrayOf(0, 90, 0, 180))
    }
}
