/*
 * Hands every queued link to DlQueue.startOne, then empties the queue and saves the empty list.
 */
package com.norletia.pro.premium

import android.content.Context
import androidx.compose.runtime.MutableState

internal class DlPanelStartAll(
    private val ctx: Context,
    private val queue: MutableState<List<String>>
) : () -> Unit {
    override fun invoke() {
        for (url in queue.value) DlQueue.startOne(ctx, url)
        queue.value = emptyList()
        DlQueue.set(ctx, queue.value)
    }
}
