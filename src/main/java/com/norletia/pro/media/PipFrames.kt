package com.norletia.pro.media

import android.view.Choreographer
import android.view.View
import android.view.ViewTreeObserver
import java.lang.ref.WeakReference

/**
 * Instância efêmera de medição de FRAMES do float. Conta três coisas:
 *
 *  1. vsync: doFrame do Choreographer — o ritmo real do main thread.
 *  2. draws: OnDrawListener da view passada em [start] — quantos desenhos
 *     a árvore de views fez.
 *  3. recompositions: contador alimentado de fora via [recompositions].
 */
object PipFrames {
    private var draws = 0
    private var frames = 0
    private var gaps = 0      // doFrames com intervalo > 50ms
    private var maxGapMs = 0L
    private var lastNs = 0L
    private var recompAt = 0L
    private var decor: WeakReference<View>? = null
    private var running = false

    @Volatile var recompositions = 0L

    private val frameCallback = object : Choreographer.FrameCallback {
        override fun doFrame(t: Long) {
            // A frame already dispatched when stop() ran lands here and returns without
            // re-posting, which ends the loop.
            if (!running) return
            // The first frame after a reset has no previous timestamp, so it counts as a frame but
            // measures no gap.
            if (lastNs != 0L) {
                // Choreographer times are in nanoseconds. Frames 16_666_667 ns apart give 16 ms,
                // which is not a stall.
                val gap = (t - lastNs) / 1_000_000L
                if (gap > 50L) gaps++
                if (gap > maxGapMs) maxGapMs = gap
            }
            lastNs = t
            frames++
            try { Choreographer.getInstance().postFrameCallback(this) } catch (_: Throwable) {}
        }
    }

    private val drawListener = ViewTreeObserver.OnDrawListener { draws++ }

    fun start(d: View) {
        // A second start while running is ignored, so the draw listener is never added twice.
        if (running) return
        running = true
        // This runs after running is set and before listeners attach. The interval starts from
        // zero and takes the current recomposition count as its baseline.
        reset()
        decor = WeakReference(d)
        runCatching { d.viewTreeObserver.addOnDrawListener(drawListener) }
        runCatching { Choreographer.getInstance().postFrameCallback(frameCallback) }
    }

    fun stop() {
        running = false
        runCatching { decor?.get()?.viewTreeObserver?.removeOnDrawListener(drawListener) }
        runCatching { Choreographer.getInstance().removeFrameCallback(frameCallback) }
        decor = null
    }

    /** Relatório do intervalo que acabou; zera contadores. */
    fun take(): String {
        // The external counter is never zeroed here, so the interval value is the counter minus
        // the baseline from the last reset.
        val r = line(draws, frames, gaps, maxGapMs, recompositions - recompAt)
        reset()
        return r
    }

    private fun reset() {
        draws = 0; frames = 0; gaps = 0; maxGapMs = 0L; lastNs = 0L
        recompAt = recompositions
    }

    /** Formatação isolada (testável). */
    fun line(
        draws: Int, frames: Int, gaps: Int, maxGapMs: Long, recomp: Long
    ): String = "frames: vsync=$frames draws=$draws stalls>50ms=$gaps " +
        "maxGap=${maxGapMs}ms recompositions=$recomp"
}
