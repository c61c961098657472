/*
 * Deletes a link from the queue, then saves the shortened list through DlQueue.set.
 */
package com.norletia.pro.premium

import android.content.Context
import androidx.compose.runtime.MutableState

internal class DlPanelRemoveItem(
    private val item: String,
    private val ctx: Context,
    private val queue: MutableState<List<String>>
) : () -> Unit {
    override fun invoke() {
        // List minus removes only the first entry equal to item.
        queue.value = queue.value - item
        DlQueue.set(ctx, queue.value)
    }
}
