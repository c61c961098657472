package com.norletia.pro.downloads

// Tor mode is always reported as off.
internal object TorModeOff : () -> Boolean {
    /**
     * As a function object it can be passed wherever a () -> Boolean is expected.
     */
    override fun invoke(): Boolean = false
}
