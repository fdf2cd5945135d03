package com.briteria.dapp.dap

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.sqrt

/**
 * Calls [onShake] when two strong accelerometer peaks arrive close together, at most once
 * per cooldown period.
 */
class ShakeDetector(context: Context, private val onShake: () -> Unit) : SensorEventListener {

    private val manager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

    /**
     * Does nothing on devices without an accelerometer.
     */
    fun start() {
        accelerometer?.let { manager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
    }

    fun stop() = manager.unregisterListener(this)

    private var peaks = 0
    private var lastPeak = 0L
    private var lastFire = 0L

    // A shake = ≥2 strong-jolt "peaks" close together, each at least SHAKE_G times gravity.
    override fun onSensorChanged(event: SensorEvent) {
        // Magnitude in g. It reads about 1 at rest because the sensor includes gravity.
        val jolt =
            sqrt(event.values[0] * event.values[0] + event.values[1] * event.values[1] +
                    event.values[2] * event.values[2]) /
                SensorManager.GRAVITY_EARTH
        if (jolt < SHAKE_G) return
        val now = System.currentTimeMillis()
        // A gap of more than 600 ms since the last peak starts the count again.
        if (now - lastPeak > PEAK_GAP_MS) peaks = 0
        // Debounce so a single long jolt counts as one peak.
        if (now - lastPeak > BURST_GAP_MS) {
            peaks++
            lastPeak = now
        }
        // Example: peaks at 0 ms and 200 ms fire on the second peak. The next shake can fire only
        // once 3000 ms have passed.
        if (peaks >= PEAKS_FOR_SHAKE && now - lastFire > FIRE_COOLDOWN_MS) {
            peaks = 0
            lastFire = now
            onShake()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    private companion object {
        const val SHAKE_G = 2.6f
        const val BURST_GAP_MS = 120L
        const val PEAK_GAP_MS = 600L
        const val PEAKS_FOR_SHAKE = 2
        const val FIRE_COOLDOWN_MS = 3000L
    }
}
