/*
 * Closes the overflow menu and opens settings by setting their flag; nothing here sets it back to
 * false.
 */
package com.norletia.pro.media

import androidx.compose.runtime.MutableState

internal class ShowSettingsAction(
    private val showMore: MutableState<Boolean>,
    private val showSettings: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showMore.value = false
        showSettings.value = true
    }
}
