package com.norletia.pro.downloads

/**
 * Thrown when the per-file Download Safety Check blocks a download.
 * Carries a user-facing reason.
 */
class VirusBlocked(val reason: String) :
    Exception("⛔ Download Safety Check blocked: $reason — file not saved") {
    /** The message shown on the failed download. */
    fun errorMsg(): String = message ?: "Blocked by Download Safety Check"
}
