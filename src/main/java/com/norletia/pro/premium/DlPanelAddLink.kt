/*
 * Adds the typed text to the download queue and persists the list through DlQueue.set when the
 * text starts with http.
 */
package com.norletia.pro.premium

import android.content.Context
import androidx.compose.runtime.MutableState

internal class DlPanelAddLink(
    private val ctx: Context,
    private val link: MutableState<String>,
    private val queue: MutableState<List<String>>
) : () -> Unit {
    override fun invoke() {
        // The prefix check runs before trimming, so leading spaces reject the link.
        if (link.value.startsWith("http")) {
            queue.value = queue.value + link.value.trim()
            DlQueue.set(ctx, queue.value)
            link.value = ""
        }
    }
}
