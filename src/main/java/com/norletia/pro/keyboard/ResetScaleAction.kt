/*
 * Re-applies the current NxtKb.heightScale through setHeightScale, using the given context.
 */
package com.norletia.pro.keyboard

import android.content.Context

internal class ResetScaleAction(private val ctx: Context) : () -> Unit {
    override fun invoke() = NxtKb.setHeightScale(ctx, NxtKb.heightScale)
}
