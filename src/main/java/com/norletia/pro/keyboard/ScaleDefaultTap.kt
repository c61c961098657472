/*
 * Tap handler that sets the keyboard height scale to 1.0 through setHeightScale.
 */
package com.norletia.pro.keyboard

import android.content.Context
import androidx.compose.ui.geometry.Offset

internal class ScaleDefaultTap(private val ctx: Context) : (Offset) -> Unit {
    override fun invoke(o: Offset) = NxtKb.setHeightScale(ctx, 1.0f)
}
