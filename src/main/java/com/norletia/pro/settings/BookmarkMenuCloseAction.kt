/*
 * Click handler that dismisses whichever bookmark menu is showing by clearing the shared
 * itemMenuId.
 */
package com.norletia.pro.settings

import androidx.compose.runtime.MutableState

internal class BookmarkMenuCloseAction(private val itemMenuId: MutableState<String?>) : () -> Unit {
    override fun invoke() { itemMenuId.value = null }
}
