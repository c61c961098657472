/*
 * Holds one hologram view's mutable state: the source rect and image size, drag, zoom and tilt
 * inputs, gyro offsets, frame stats, and single-slot boxes for bitmap and depth handoff.
 */
package com.norletia.pro.holo

import android.graphics.Bitmap
import java.util.concurrent.atomic.AtomicReference

/**
 * State shared across threads: plain @Volatile fields plus AtomicReference
 * delivery boxes, no locks.
 */
class HoloScene(
    from: HoloMath.R,
    imgW: Int,
    imgH: Int,
    val reducedMotion: Boolean,
) {
    @Volatile var from: HoloMath.R = from
    @Volatile var imgW: Int = imgW
    @Volatile var imgH: Int = imgH
    @Volatile var open = true
    @Volatile var dragYaw = 0f
    @Volatile var dragPitch = 0f
    @Volatile var zoom = 1f
    @Volatile var autoRotate = false
    @Volatile var closed = false
    @Volatile var maxTilt = HoloMath.MAX_TILT_DEG

    @Volatile var shownRect: HoloMath.R? = null
    var onClosed: (() -> Unit)? = null
    var onFailed: ((String) -> Unit)? = null

    @Volatile var progress = 0f
    /**
     * HoloSensors writes these through HoloMath.gyro, so each stays within ±12 degrees.
     */
    @Volatile var gyroYaw = 0f
    @Volatile var gyroPitch = 0f
    @Volatile var gpuMaxTexture = HoloMath.MAX_TEXTURE
    @Volatile var level = 0                        // governor ladder level (0 best)
    @Volatile var avgFrameMs = 0f
    @Volatile var frames = 0
    @Volatile var failed: String? = null
    @Volatile var depthReady = false

    @Volatile var cutout = false
    /**
     * Each box holds at most one pending item, and a newer set replaces one not yet taken.
     */
    val pendingBitmap = AtomicReference<Bitmap?>() // texture delivery box
    val pendingDepth = AtomicReference<FloatArray?>() // depth delivery box
}
