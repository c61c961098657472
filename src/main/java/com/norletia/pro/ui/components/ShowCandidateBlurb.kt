package com.norletia.pro.ui.components

import androidx.compose.runtime.MutableState

import com.norletia.pro.data.model.SearchEngine


/**
 * Stores candidate c in the shared blurb state, overwriting any previous engine, so readers of
 * blurb recompose with the candidate.
 */
internal class ShowCandidateBlurb(
    private val c: SearchEngine,
    private val blurb: MutableState<SearchEngine?>,
) : Function0<Unit> {
    override operator fun invoke(): Unit {
        blurb.value = c
    }

}
