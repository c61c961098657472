/*
 * Wraps go as a plain function value; invoking it just calls go.
 */
package com.norletia.pro.browser

/**
 * Forwards to [go].
 */
private class VideoActionsFreshCallback(
    private val go: () -> Unit,
) : () -> Unit {
    override operator fun invoke(): Unit {
        go()
    }
}
