/*
 * Calls promptMainVideo at most once per shared done flag, even if invoked repeatedly.
 */
package com.norletia.pro.browser

import kotlin.jvm.internal.Ref

internal class PromptMainVideoFreshGo(
    private val done: Ref.BooleanRef,
    private val model: BrowserViewModel,
) : () -> Unit {
    override fun invoke() {
        if (!done.element) {
            done.element = true
            model.promptMainVideo()
        }
    }
}
