/*
 * A reusable callback that passes its captured context and channel id to LiveTv.toggleFavourite.
 */
package com.norletia.pro.livetv

import android.content.Context

internal class FavouriteToggle(
    private val context: Context,
    private val channel: LiveTv.Channel,
) : Function0<Unit> {
    override fun invoke() {
        LiveTv.toggleFavourite(context, channel.id)
    }
}
