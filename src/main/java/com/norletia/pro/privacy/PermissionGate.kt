package com.norletia.pro.privacy

/**
 * One-permission-at-a-time control for the startup prompt flow: a prompt is only asked
 * once the previous one's slot has been released.
 *
 * Object-level state so the gate survives Compose recompositions.
 * [@Synchronized]: callers may arrive from different threads, so the flags must be
 * updated atomically w.r.t. each other.
 */
object PermissionGate {
    /** The one permission prompt currently on screen, or null if none. */
    @Volatile var inFlight: String? = null
        private set

    /** The tag that consumed this startup's one batch (so re-entrant calls skip it). */
    @Volatile var startupUsed: String? = null
        private set

    /** Claim the single prompt slot for [tag]. False if another prompt is still in flight. */
    @Synchronized fun begin(tag: String): Boolean {
        // This also refuses the same tag until end releases it, unlike claimStartup.
        if (inFlight != null) return false
        inFlight = tag
        return true
    }

    /** Clear the slot when [tag]'s result arrives, so the next permission's turn comes round. */
    @Synchronized fun end(tag: String) { if (inFlight == tag) inFlight = null }

    /**
     * Claim this startup's one permission batch for [tag] AND its prompt slot, atomically.
     * False if a startup batch was already taken by another tag or another prompt is on
     * screen — so the flow can fire at most once and never stack.
     */
    @Synchronized fun claimStartup(tag: String): Boolean {
        // The tag that already holds the batch may claim again; only a different tag is refused.
        if (startupUsed != null && startupUsed != tag) return false
        // Both checks run before any write, so a refused claim leaves both fields unchanged.
        if (inFlight != null && inFlight != tag) return false
        startupUsed = tag
        inFlight = tag
        return true
    }

    /**
     * The distinct subset of [perms] not yet [granted] — what a queued startup prompt should
     * request, so an already-allowed permission isn't re-prompted. Pure.
     */
    fun queue(perms: Array<String>, granted: (String) -> Boolean): List<String> =
        perms.distinct().filter { !granted(it) }

    /** Drop all state so each test starts from an idle gate. */
    @Synchronized fun resetForTest() { inFlight = null; startupUsed = null }
}
