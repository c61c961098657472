package com.norletia.pro.premium

/**
 * Same action as PanelClose: sets Premium.panel to null when invoked.
 */
internal object PanelCloseInner : () -> Unit {
    override fun invoke() {
        Premium.panel = null
    }
}
