/*
 * Writes a chosen conversion option into shared Compose state, so composables reading it recompose
 * with the new choice.
 */
package com.norletia.pro.downloads

import androidx.compose.runtime.MutableState

import com.norletia.pro.convert.ConvOpt

/** Sets the conversion option state. */
private class ConvSetter(
    private val conv: MutableState<ConvOpt>,
) : (ConvOpt) -> Unit {
    override fun invoke(it: ConvOpt) {
        conv.value = it
    }
}
