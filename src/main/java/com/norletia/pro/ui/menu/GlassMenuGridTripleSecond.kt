/*
 * Selects the label string from an icon triple, ignoring the index.
 */
package com.norletia.pro.ui.menu

import androidx.compose.ui.graphics.vector.ImageVector

private object GlassMenuGridTripleSecond : (Int, Triple<ImageVector, String, () -> Unit>) -> String {
    override fun invoke(p1: Int, p2: Triple<ImageVector, String, () -> Unit>): String {
        return p2.second
    }
}
