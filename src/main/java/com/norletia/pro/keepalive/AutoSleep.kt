/*
 * Decides when the app should sleep and tracks whether it is asleep. touch records input and
 * re-posts a main-thread check that calls enter with the idle reason, while enter and wake flip
 * asleep and run the onSleep and onWake hooks that callers assign.
 */
package com.norletia.pro.keepalive

object AutoSleep {

    /**
     * 10 × 60 × 1000 = 600000 ms, ten minutes.
     */
    const val IDLE_MS = 10L * 60 * 1000

    enum class Why { NONE, IDLE, MINIMIZED, SCREEN_OFF }

    /**
     * Branch order sets priority: screen off, minimized and long idle together give SCREEN_OFF;
     * exactly 600000 ms idle gives NONE because the test is strictly greater.
     */
    fun why(idleMs: Long, minimized: Boolean, screenOn: Boolean): Why = when {
        !screenOn                -> Why.SCREEN_OFF
        minimized                -> Why.MINIMIZED
        idleMs > IDLE_MS         -> Why.IDLE
        else                     -> Why.NONE
    }

    fun shouldSleep(idleMs: Long, minimized: Boolean, screenOn: Boolean): Boolean =
        why(idleMs, minimized, screenOn) != Why.NONE

    data class Work(
        val downloading: Boolean,
        val uploading: Boolean,
        val mediaPlaying: Boolean,
        val torBootstrapping: Boolean,
    )

    data class Plan(
        val pauseIdlePages: Boolean,
        val cancelDownloads: Boolean,
        val cancelUploads: Boolean,
        val stopMedia: Boolean,
        val stopTor: Boolean,
        val pauseHabit: Boolean,
    )

    /** What to stop when going to sleep: idle pages and the habit tracker are
     * paused, active work (transfers, media, Tor) is never stopped. */
    fun plan(w: Work) = Plan(
        pauseIdlePages   = true,
        cancelDownloads  = false,
        cancelUploads    = false,
        stopMedia        = false,
        stopTor          = false,
        pauseHabit       = true,
    )

    fun pauseThisTab(playing: Boolean, uploading: Boolean, floating: Boolean): Boolean =
        !playing && !uploading && !floating

    @Volatile var asleep = false
        private set
    @Volatile var lastInput = System.currentTimeMillis()

    /** Asks [why] once IDLE_MS has passed without input; each touch posts it afresh. */
    private val idleCheck = Runnable { enter(why(System.currentTimeMillis() - lastInput, false, true)) }
    private val main by lazy { android.os.Handler(android.os.Looper.getMainLooper()) }

    fun touch(now: Long = System.currentTimeMillis()) {
        lastInput = now
        if (asleep) wake()
        // The extra millisecond makes the delayed check see idle above IDLE_MS, since why uses a
        // strict comparison.
        main.removeCallbacks(idleCheck); main.postDelayed(idleCheck, IDLE_MS + 1)
    }

    fun enter(w: Why) {
        if (asleep || w == Why.NONE) return
        asleep = true
        // runCatching keeps a throwing hook from escaping; asleep stays true either way.
        runCatching { onSleep(w) }
    }

    fun wake() {
        if (!asleep) return
        asleep = false
        lastInput = System.currentTimeMillis()
        runCatching { onWake() }
    }

    var onSleep: (Why) -> Unit = {}

    var onWake: () -> Unit = {}
}
