/*
 * Draws 32 bar levels in one of six styles from an audio Visualizer's FFT. start() attaches a
 * Visualizer whose capture callback fills the shared bars array and requests a redraw; onDraw only
 * reads that array. start() stops any previous Visualizer first, and stop() releases it.
 */
package com.norletia.pro.aviantv

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.view.View

/**
 * Music-responsive visualizer: 6 styles — Bars / Mirror / Circle / Wave /
 * Dots / Neon — driven by a Visualizer/FFT on the given audio session.
 */
class VizView(c: Context) : View(c) {
    companion object {
        val STYLES = listOf("Bars", "Mirror", "Circle", "Wave", "Dots", "Neon")
    }
    /**
     * Index into STYLES; values other than 1 to 5, including 0, draw classic bars.
     */
    var style = 0

    private val barCount = 32
    private val bars = FloatArray(barCount)
    private val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND }
    private var vis: android.media.audiofx.Visualizer? = null

    /** Attaches to the given audio session (0 = no audio). */
    fun start(session: Int) {
        stop()
        if (session == 0) return
        try {
            vis = android.media.audiofx.Visualizer(session).apply {
                // Uses the largest supported capture size, capped at 512 bytes.
                captureSize = android.media.audiofx.Visualizer.getCaptureSizeRange()[1].coerceAtMost(512)
                setDataCaptureListener(object : android.media.audiofx.Visualizer.OnDataCaptureListener {
                    override fun onWaveFormDataCapture(v: android.media.audiofx.Visualizer?, w: ByteArray?, r: Int) {}
                    override fun onFftDataCapture(v: android.media.audiofx.Visualizer?, fft: ByteArray?, r: Int) {
                        if (fft == null) return
                        val n = fft.size / 2
                        for (i in 0 until barCount) {
                            // Spaces bins logarithmically: with 512 bytes n is 256, so bar 0 reads
                            // bin 1, bar 16 bin 15 and bar 31 about bin 213; the bin is doubled to
                            // get its real/imaginary byte offset.
                            val k = (Math.pow(2.0, i * Math.log(n - 1.0) / Math.log(2.0) / barCount).toInt()
                                .coerceIn(1, n - 1)) * 2
                            val re = fft[k].toFloat(); val im = fft[k + 1].toFloat()
                            val mag = Math.hypot(re.toDouble(), im.toDouble()).toFloat()
                            // Log compression: a magnitude of about 148 or more (ln 149 ≈ 5) fills
                            // the bar.
                            val target = (Math.log((1f + mag).toDouble()).toFloat() / 5f).coerceIn(0f, 1f)
                            // A falling level loses at most 20% per capture: 1.0 followed by
                            // silence gives 0.8, then 0.64.
                            bars[i] = maxOf(target, bars[i] * 0.8f)   // decay for fluid bars
                        }
                        // postInvalidate is used because the callback may run off the UI thread.
                        postInvalidate()
                    }
                }, android.media.audiofx.Visualizer.getMaxCaptureRate() / 2, false, true)
                enabled = true
            }
        } catch (_: Throwable) { vis = null }
    }

    fun stop() {
        // Errors are swallowed; the field is cleared regardless.
        try { vis?.enabled = false; vis?.release() } catch (_: Throwable) {}
        vis = null
    }

    override fun onDraw(cv: Canvas) {
        val w = width.toFloat(); val h = height.toFloat(); val bw = w / barCount
        // Bottom-to-top gradient, rebuilt each frame for the current height.
        p.shader = LinearGradient(0f, h, 0f, 0f, Color.parseColor("#E53935"),
            Color.parseColor("#4FC3F7"), Shader.TileMode.CLAMP)
        when (style) {
            1 -> for (i in 0 until barCount) {   // mirror
                // Bars grow both ways from the vertical centre, each half up to h/2.
                val hh = bars[i] * h / 2f; val cy = h / 2f
                cv.drawRect(i * bw + 2, cy - hh, (i + 1) * bw - 2, cy + hh, p)
            }
            2 -> {                              // circle
                // Spokes start at radius base, a quarter of the smaller side, and reach twice base
                // at full level.
                val cx = w / 2; val cy = h / 2; val base = minOf(w, h) / 4f
                p.strokeWidth = 4f
                for (i in 0 until barCount) {
                    val ang = i * 2 * Math.PI / barCount
                    val len = base + bars[i] * base
                    cv.drawLine(cx + (base * Math.cos(ang)).toFloat(), cy + (base * Math.sin(ang)).toFloat(),
                        cx + (len * Math.cos(ang)).toFloat(), cy + (len * Math.sin(ang)).toFloat(), p)
                }
            }
            3 -> {                              // wave line
                p.strokeWidth = 5f
                var lx = 0f; var ly = h / 2f
                for (i in 0 until barCount) {
                    // Points alternate above and below centre, offset by 0.3, so a 0.3 level lies
                    // on the midline.
                    val x = i * bw + bw / 2; val y = h / 2f - (bars[i] - 0.3f) * h * (if (i % 2 == 0) 1 else -1)
                    cv.drawLine(lx, ly, x, y, p); lx = x; ly = y
                }
            }
            4 -> for (i in 0 until barCount) {   // dots stack
                // Up to 8 dots per column, one per eighth of level: 0.5 gives 4, stacked upward
                // h/8 apart.
                val n = (bars[i] * 8).toInt()
                for (j in 0 until n)
                    cv.drawCircle(i * bw + bw / 2, h - j * h / 8f - bw / 3, bw / 3, p)
            }
            5 -> {                              // neon: bars with glow
                p.setShadowLayer(18f, 0f, 0f, Color.CYAN)
                for (i in 0 until barCount) {
                    val hh = bars[i] * h
                    cv.drawRect(i * bw + 3, h - hh, (i + 1) * bw - 3, h, p)
                }
                // Cleared so later draws with this shared paint have no glow.
                p.clearShadowLayer()
            }
            else -> for (i in 0 until barCount) {   // classic bars
                val hh = bars[i] * h
                cv.drawRect(i * bw + 2, h - hh, (i + 1) * bw - 2, h, p)
            }
        }
    }
}
