package com.norletia.pro.ott

/** Invokes the close callback. */
class OttHubScreenCloseAction(private val onClose: () -> Unit) : () -> Unit {
    /**
     * Calls the callback on every invocation, with no guard against repeats.
     */
    override fun invoke() { onClose() }
}
