/*
 * Closing the age prompt only hides it; no approval is recorded and the filter is left as it was.
 */
package com.norletia.pro.livetv

import androidx.compose.runtime.MutableState

internal class AgeAskDismiss(
    private val ageAsk: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        ageAsk.value = false
    }
}
