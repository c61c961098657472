/*
 * Wraps a callback as a function object that simply calls go.
 */
package com.norletia.pro.browser

internal class PromptMainVideoFreshCallback(private val go: () -> Unit) : () -> Unit {
    override fun invoke() = go()
}
