/*
 * Wraps a LiveCheck so its per-key status can be passed as a plain function.
 */
package com.norletia.pro.livetv

/** Bound reference to [LiveCheck.statusOf]. */
private class StatusLookup(private val receiver: LiveCheck) : (String) -> Char? {
    override fun invoke(key: String): Char? = receiver.statusOf(key)
}
