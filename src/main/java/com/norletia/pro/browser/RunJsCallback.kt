/*
 * Callback that drops the string it receives, for callers that need a (String) -> Unit but no
 * result.
 */
package com.norletia.pro.browser

internal object RunJsCallback : (String) -> Unit {
    override fun invoke(p1: String) {
        // no-op
    }
}
