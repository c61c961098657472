package com.norletia.pro.ui.theme

/** Wall clock in millis for the repository. */
private object ThemeBackdropClock : () -> Long {
    /**
     * Epoch milliseconds from the system clock, which jumps if the device time is changed.
     */
    override fun invoke(): Long {
        return (System.currentTimeMillis())
    }
}
