/*
 * Adapts a no-argument callback into a tap handler that ignores the tap offset.
 */
package com.norletia.pro.keyboard

import androidx.compose.ui.geometry.Offset

internal class ChipTapAction(private val onTap: () -> Unit) : (Offset) -> Unit {
    override fun invoke(o: Offset) = onTap()
}
