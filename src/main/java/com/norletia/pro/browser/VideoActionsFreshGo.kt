package com.norletia.pro.browser

import kotlin.jvm.internal.Ref

/** Opens the video actions exactly once, marking `done` first. */
private class VideoActionsFreshGo(
    private val done: Ref.BooleanRef,
    private val model: BrowserViewModel,
) : () -> Unit {
    override operator fun invoke() {
        // Setting done before opening makes any repeat call a no-op.
        if (!done.element) { done.element = true; model.openVideoActions(true) }
    }
}
