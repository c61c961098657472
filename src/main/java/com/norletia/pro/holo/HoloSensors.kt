package com.norletia.pro.holo

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/**
 * Gyroscope listener: integrates angular rate into the scene's yaw/pitch
 * tilt offsets at the SENSOR_DELAY_GAME cadence, easing back to neutral.
 * Registered by [start] and unregistered by [stop].
 */
internal object HoloSensors : SensorEventListener {
    private var sm: SensorManager? = null
    private var scene: HoloScene? = null
    private var lastNs = 0L

    fun start(ctx: Context, s: HoloScene) {
        // Stopping first drops any earlier registration and scene, so repeated starts never stack
        // listeners.
        stop()
        val manager = ctx.getSystemService(Context.SENSOR_SERVICE) as? SensorManager ?: return
        // Without a gyroscope, nothing is registered and the scene's gyro offsets keep their
        // values.
        val gyro = manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) ?: return // degrade: no tilt
        sm = manager
        scene = s
        lastNs = 0L
        manager.registerListener(this, gyro, SensorManager.SENSOR_DELAY_GAME)
    }

    fun stop() {
        // runCatching lets stop still clear its state if unregistering throws.
        runCatching { sm?.unregisterListener(this) }
        sm = null
        scene = null
    }

    override fun onSensorChanged(e: SensorEvent) {
        val s = scene ?: return
        // The first event after start only records its timestamp. Gaps are capped at 0.1 s, so a
        // stall cannot cause a large tilt jump.
        val dt = if (lastNs == 0L) 0f
        else ((e.timestamp - lastNs) / 1_000_000_000f).coerceIn(0f, 0.1f)
        lastNs = e.timestamp
        // Yaw follows the device y rate, pitch the negated x rate.
        s.gyroYaw = HoloMath.gyro(s.gyroYaw, e.values[1], dt)
        s.gyroPitch = HoloMath.gyro(s.gyroPitch, -e.values[0], dt)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
