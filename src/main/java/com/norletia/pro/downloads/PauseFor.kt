/*
 * Suspends the caller for the given milliseconds using cancellable coroutine delay.
 */
package com.norletia.pro.downloads

import kotlinx.coroutines.delay

internal suspend fun pauseFor(millis: Long) { delay(millis) }
