/*
 * Holds a context and a station, and toggles that station's favourite through
 * Radio.toggleFavourite when invoked.
 */
package com.norletia.pro.radio

import android.content.Context

internal class ToggleFavourite(
    private val ctx: Context,
    private val s: Radio.Station,
) : (() -> kotlin.Unit)
{
    override fun invoke() {
        Radio.toggleFavourite(ctx, s)
    }

}
