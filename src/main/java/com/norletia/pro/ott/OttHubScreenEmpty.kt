package com.norletia.pro.ott

/** No-op click handler. */
object OttHubScreenEmpty : () -> Unit {
    /**
     * Does nothing, so a clickable element given this has no effect.
     */
    override fun invoke() {}
}
