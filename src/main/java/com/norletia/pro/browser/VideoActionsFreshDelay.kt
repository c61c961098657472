package com.norletia.pro.browser

import kotlinx.coroutines.delay

/**
 * Runs [go] after a 1.2 second delay.
 */
private class VideoActionsFreshDelay(
    private val go: () -> Unit,
) {
    suspend operator fun invoke() {
        // delay suspends without blocking, and cancellation during the wait skips go.
        delay(1200)
        go()
    }
}
