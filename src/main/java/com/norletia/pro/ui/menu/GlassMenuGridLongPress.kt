/*
 * Binds a label to a long-press callback as a no-argument action.
 */
package com.norletia.pro.ui.menu

private class GlassMenuGridLongPress(
    val onLongIcon: (String) -> Unit,
    val label: String
) : () -> Unit {
    override fun invoke() {
        onLongIcon(label)
    }
}
