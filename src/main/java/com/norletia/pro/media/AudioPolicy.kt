package com.norletia.pro.media

import android.media.AudioManager

/**
 * Tracks which sources are playing and returns the acts the caller must carry out. State is
 * updated right away, before any act is performed.
 */
class AudioPolicy {
    /**
     * Insertion-ordered. After start, adopt or callEnded it holds exactly one source, and
     * callStarted resumes its last element.
     */
    val playing = linkedSetOf<String>()
    private var graceSource: String? = null
    private var graceUntil = 0L
    var resumeAfterCall: String? = null
        private set
    var inCall = false
        private set

    enum class Kind { REQUEST_GAIN, PAUSE, RESUME, ABANDON }
    data class Act(val kind: Kind, val source: String = "")

    fun start(source: String, now: Long, user: Boolean = true): List<Act> {
        // A new source requests focus and pauses every other playing source.
        // A page that starts without a user tap while another source plays is
        // paused instead (see unrequested).
        unrequested(source, user, now)?.let { return it }

        val acts = mutableListOf<Act>()
        acts += Act(Kind.REQUEST_GAIN, source)
        playing.filter { it != source }.forEach { acts += Act(Kind.PAUSE, it); }
        playing.clear(); playing += source
        /**
         * A call-resume target is dropped once a different source takes over, so the end of a call
         * never resumes a source that was replaced.
         */
        if (resumeAfterCall != null && resumeAfterCall != source) resumeAfterCall = null
        /**
         * A page started at now=1000 is shielded from a system LOSS until 3500.
         */
        if (isPage(source)) { graceSource = source; graceUntil = now + PAGE_GRACE_MS }
        return acts
    }

    fun adopt(source: String, user: Boolean = true, now: Long = 0): List<Act> {
        // Takes the source over as the playing one without requesting focus.
        // Returns PAUSEs for the other sources that were playing.
        if (source in playing) return emptyList()

        unrequested(source, user, now)?.let { return it }

        val acts = playing.filter { it != source }.map { Act(Kind.PAUSE, it) }
        playing.clear(); playing += source
        if (resumeAfterCall != null && resumeAfterCall != source) resumeAfterCall = null
        return acts
    }

    fun stopped(source: String, byUser: Boolean): List<Act> {
        playing.remove(source)
        if (byUser && resumeAfterCall == source) resumeAfterCall = null
        // Focus is kept while a call-resume target is pending, so resuming after the call still
        // has focus to request.
        return if (playing.isEmpty() && resumeAfterCall == null) listOf(Act(Kind.ABANDON)) else emptyList()
    }

    fun userPause(source: String) = stopped(source, true)

    fun focus(change: Int, mode: Int, now: Long): List<Act> = when (change) {
        // Repeated GAINs are harmless because callEnded does nothing unless inCall is set.
        AudioManager.AUDIOFOCUS_GAIN -> if (!callMode(mode)) callEnded() else emptyList()
        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> if (callMode(mode)) callStarted() else emptyList()
        AudioManager.AUDIOFOCUS_LOSS -> {
            // A page that started within the grace window survives a system LOSS.
            val g = graceSource
            val graced = g != null && g in playing && now < graceUntil
            // Shortly after a non-user page start was refused, a LOSS is ignored
            // while something is still playing.
            val recentFocus = now < quietUntil && playing.isNotEmpty()
            // A call always pauses everything and wins over the grace and quiet shields.
            if (callMode(mode)) callStarted()
            else if (graced || recentFocus) emptyList()
            else { val a = playing.map { Act(Kind.PAUSE, it) }; playing.clear(); resumeAfterCall = null; a }
        }
        else -> emptyList() // LOSS_TRANSIENT_CAN_DUCK only ducks
    }

    fun mode(mode: Int): List<Act> = if (callMode(mode)) callStarted() else callEnded()

    private fun callStarted(): List<Act> {
        inCall = true
        if (playing.isEmpty()) return emptyList()
        val s = playing.last()
        val a = playing.map { Act(Kind.PAUSE, it) }
        playing.clear(); resumeAfterCall = s
        return a
    }

    private fun callEnded(): List<Act> {
        // Guards against resuming twice when both mode and focus report the call ending.
        if (!inCall) return emptyList()
        inCall = false
        val s = resumeAfterCall ?: return emptyList()
        resumeAfterCall = null; playing.clear(); playing += s
        return listOf(Act(Kind.REQUEST_GAIN, s), Act(Kind.RESUME, s))
    }

    // Until this time a system LOSS is ignored while something plays
    // (see focus/AUDIOFOCUS_LOSS); set when a non-user page start is refused.
    private var quietUntil = 0L

    companion object {
        const val PAGE_GRACE_MS = 2500L
        fun isPage(source: String) = source.startsWith("tab:")
        fun callMode(mode: Int) = mode == AudioManager.MODE_IN_CALL ||
            mode == AudioManager.MODE_IN_COMMUNICATION ||
            mode == AudioManager.MODE_RINGTONE ||
            mode == AudioManager.MODE_CALL_SCREENING ||
            mode == 6 /* AudioManager.MODE_COMMUNICATION_REDIRECTED, absent from the compile SDK jar */ ||
            mode == AudioManager.MODE_CALL_REDIRECT
    }

    // A page that starts without a user tap while a different source plays does
    // not preempt it: the newcomer is paused and the LOSS shield is opened.
    private fun unrequested(source: String, user: Boolean, now: Long): List<Act>? {
        // Only the newcomer is paused. The playing set and resumeAfterCall stay untouched.
        if (!user && isPage(source) && playing.isNotEmpty() && playing.any { it != source }) {
            quietUntil = now + PAGE_GRACE_MS
            return listOf(Act(Kind.PAUSE, source))
        }
        return null
    }
}
