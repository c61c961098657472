/*
 * Wraps this row's single item in a one-element list for NorletiaDownloads.quickShareAsync; the
 * menu flag is cleared before the call.
 */
package com.norletia.pro.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.norletia.pro.downloads.NorletiaDownloads
import com.norletia.pro.downloads.DlItem

/** Closes the overflow menu, then quick-shares the item; see
 *  [NorletiaDownloads.quickShareAsync]. */
private class QuickShareAction(private val context: Context, private val item: DlItem, private val menu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { menu.value = false; NorletiaDownloads.quickShareAsync(context, listOf(item)) }
}
