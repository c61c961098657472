/*
 * Suspends 1200 ms, then runs go; cancellation during the wait skips it.
 */
package com.norletia.pro.browser

import kotlinx.coroutines.delay

internal suspend fun promptMainVideoFreshDelay(go: () -> Unit) {
    delay(1200L)
    go()
}
