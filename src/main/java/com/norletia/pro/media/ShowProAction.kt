/*
 * Closes the overflow menu and raises the Pro flag; this action only ever sets the flag to true.
 */
package com.norletia.pro.media

import androidx.compose.runtime.MutableState

internal class ShowProAction(
    private val showMore: MutableState<Boolean>,
    private val showPro: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showMore.value = false
        showPro.value = true
    }
}
