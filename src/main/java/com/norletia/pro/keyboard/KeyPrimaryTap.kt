/*
 * Space sends the globe symbol through tap, keys in KbLayouts.SPECIAL do nothing, and every other
 * key opens its variants.
 */
package com.norletia.pro.keyboard

import androidx.compose.ui.geometry.Offset

internal class KeyPrimaryTap(private val k: String, private val tap: (String) -> Unit) : (Offset) -> Unit {
    override fun invoke(o: Offset) {
        when {
            k == "␣" -> tap("🌐")
            k in KbLayouts.SPECIAL -> {}
            else -> NxtKb.showVariants(k)
        }
    }
}
