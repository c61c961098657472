/*
 * Action-sheet callback that appends the track through MusicEngine.addToQueue and then calls
 * onDismiss.
 */
package com.norletia.pro.music

import android.content.Context

internal class AddToQueueAction(
    private val ctx: Context, private val track: Track, private val onDismiss: () -> Unit
) : () -> Unit { override fun invoke() { MusicEngine.addToQueue(ctx, track); onDismiss() } }
