package com.norletia.pro.home

import android.os.SystemClock
import androidx.compose.runtime.mutableStateOf

/**
 * Timer condiviso per il reveal della Home: 6s di idle, ogni evento di
 * puntatore conta come interazione.
 */
object HomeReveal {
    const val IDLE_MS: Long = 6_000L
    const val FADE_MS: Int = 450

    /** Clock iniettabile. */
    @Volatile
    var clock: () -> Long = { SystemClock.uptimeMillis() }

    private val revealedState = mutableStateOf(false)
    val revealed: Boolean get() = revealedState.value

    @Volatile
    var lastInteractionAt: Long = 0L
        private set

    fun interact(now: Long = clock()) {
        lastInteractionAt = now
        if (!revealed) revealedState.value = true
    }

    fun enterHome() {
        revealedState.value = false
        lastInteractionAt = 0L
    }

    fun remaining(now: Long = clock()): Long =
        IDLE_MS - (now - lastInteractionAt)

    /**
     * Un reveal attivo che supera IDLE_MS senza interazioni si chiude e
     * restituisce true. Se busy non si chiude, ma l'attesa riparte da capo.
     */
    fun tick(now: Long = clock(), busy: Boolean = false): Boolean {
        if (!revealed) return false
        if (busy) {
            // Busy time counts as interaction, so once busy ends a full IDLE_MS must pass again
            // before closing.
            lastInteractionAt = now
            return false
        }
        // Closes once remaining reaches zero or less: last interaction at 1000 and now 7000 gives
        // 0, so it closes.
        if (remaining(now) > 0L) return false
        revealedState.value = false
        return true
    }
}
