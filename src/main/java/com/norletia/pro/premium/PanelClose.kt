package com.norletia.pro.premium

/**
 * Clears Premium.panel when invoked, as a shared no-argument callback.
 */
internal object PanelClose : () -> Unit {
    override fun invoke() {
        Premium.panel = null
    }
}
