/*
 * A no-op handler that accepts a label and does nothing.
 */
package com.norletia.pro.ui.menu

private object GlassMenuGridIgnoreLabel : (String) -> Unit {
    override fun invoke(p1: String) {
        // Ignore
    }
}
