/*
 * Opens the media player on the stream URL that PcLink builds for one item, with the item's name
 * passed alongside the URL.
 */
package com.norletia.pro.aviando

import android.content.Context
import androidx.compose.runtime.MutableState
import com.norletia.pro.media.MediaPlayerActivity

internal class PcFilesPlayAction(
    private val ctx: Context,
    private val item: PcLink.Item,
    private val errState: MutableState<String>
) : Function0<Unit> {

    override fun invoke() {
        // Any Throwable from building the URL or starting the player is caught and shown through
        // errState instead.
        try {
            MediaPlayerActivity.start(
                ctx,
                PcLink.streamUrl(
                    item
                ),
                item.name,
                false
            )
        } catch (e: Throwable) {
            errState.value = "Could not open the player"
        }
    }
}

internal fun playAction(ctx: Context, i: PcLink.Item, err: MutableState<String>): () -> Unit = PcFilesPlayAction(ctx, i, err)
