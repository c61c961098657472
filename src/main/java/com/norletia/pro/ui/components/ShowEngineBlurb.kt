/*
 * Sets the shared blurb state to this engine, replacing any engine held before, so anything
 * reading blurb recomposes with it.
 */
package com.norletia.pro.ui.components

import androidx.compose.runtime.MutableState

import com.norletia.pro.data.model.SearchEngine


internal class ShowEngineBlurb(
    private val eng: SearchEngine,
    private val blurb: MutableState<SearchEngine?>,
) : Function0<Unit> {
    override operator fun invoke(): Unit {
        blurb.value = eng
    }

}
