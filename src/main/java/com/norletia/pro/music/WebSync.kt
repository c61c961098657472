package com.norletia.pro.music

import kotlin.math.abs

/**
 * Pure web-master sync logic: the webview is the master clock and the audio follows it,
 * either by seeking on a large drift or by nudging its playback speed on a small one.
 */
object WebSync {

    /** Drift the rate-nudge leaves alone. */
    const val DEAD_MS = 40L

    /** A drift above this hard-seeks the audio. */
    const val SEEK_MS = 300L

    /** How far ahead of the web the audio is seeked. */
    const val SEEK_LEAD_MS = 60L

    /** Target drift in ms between audio and web. */
    const val TARGET_MS = 80L

    /** Maximum speed nudge away from 1.0. */
    const val MAX_NUDGE = 0.08f

    /** Extrapolate the web position to "now". The age is capped at 500 ms, and a paused or
     *  waiting web stays where it is. */
    fun webNow(w: Web, ageMs: Long): Long =
        if (w.playing && !w.waiting) w.posMs + (ageMs.coerceIn(0, 500) * w.rate).toLong()
        else w.posMs

    /** Positive audio-vs-web drift → slow the audio; negative → speed it up. */
    fun nudge(driftMs: Long): Float =
        if (abs(driftMs) <= DEAD_MS) 1f else (1f - driftMs / 1000f).coerceIn(1f - MAX_NUDGE, 1f + MAX_NUDGE)

    /** True when both ids are set and differ; a blank id never counts as a change. */
    fun videoChanged(prevId: String, newId: String): Boolean =
        newId.isNotBlank() && prevId.isNotBlank() && newId != prevId

    data class Web(
        val posMs: Long,
        val playing: Boolean,
        val rate: Float,
        val waiting: Boolean,
        val durMs: Long = 0L,
        val id: String = "",
    )

    data class Audio(
        val posMs: Long,
        val playing: Boolean,
        val buffering: Boolean,
        val ready: Boolean,
    )

    /**
     * A seekAudioMs of -1 means no seek. A null holdWeb leaves the current hold unchanged.
     */
    data class Decision(
        val seekAudioMs: Long = -1L,          // >=0 → snap the audio here
        val speedFactor: Float = 1f,          // variable-rate factor
        val audioPlays: Boolean,              // what the audio should do
        val holdWeb: Boolean? = null,         // true hold / false release / null leave
        val driftMs: Long = 0L,
    )

    /**
     * One sync decision. [holding] = the web is currently held for the audio.
     */
    fun decide(w: Web, webPosNow: Long, a: Audio, holding: Boolean): Decision {
        /**
         * A held web skips both web-side pauses, so it reaches the audio checks even while paused
         * or waiting.
         */
        if (!w.playing && !holding) {
            // Web paused: keep the audio paused and park it at the web once the gap is large.
            val drift = a.posMs - w.posMs
            return Decision(
                seekAudioMs = if (abs(drift) > SEEK_MS) w.posMs else -1L,
                audioPlays = false,
            )
        }
        // Web buffering: pause the audio and report the drift.
        if (w.waiting && !holding) return Decision(audioPlays = false, driftMs = a.posMs - webPosNow)

        // Audio not ready yet: hold the web and park the audio at it if the gap is large.
        if (a.buffering || !a.ready) {
            // Parks at the extrapolated web position without SEEK_LEAD_MS, since the audio stays
            // paused here.
            val drift = a.posMs - webPosNow
            return Decision(
                seekAudioMs = if (abs(drift) > SEEK_MS) webPosNow else -1L,
                audioPlays = false,
                holdWeb = true,
            )
        }

        val drift = a.posMs - webPosNow
        /**
         * With drift = audio minus web, 350 ms seeks to webPosNow + 60. 30 ms keeps speed 1.0. 60
         * ms gives 0.94. 200 ms gives 0.8, which is clamped to 0.92.
         */
        return when {
            // A playing, ready audio always releases an existing hold, whether it seeks or nudges.
            abs(drift) > SEEK_MS -> Decision(
                seekAudioMs = webPosNow + SEEK_LEAD_MS, audioPlays = true,
                holdWeb = if (holding) false else null, driftMs = drift,
            )
            else -> Decision(
                audioPlays = true, speedFactor = nudge(drift),
                holdWeb = if (holding) false else null, driftMs = drift,
            )
        }
    }
}
