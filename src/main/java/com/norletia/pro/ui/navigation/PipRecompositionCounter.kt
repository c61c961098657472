package com.norletia.pro.ui.navigation

import com.norletia.pro.media.PipFrames

/** Counts host recompositions for the PiP frame stats. */
internal object PipRecompositionCounter : () -> Unit {
    /**
     * Runs on each host recomposition and adds one to the counter.
     */
    override fun invoke() {
        PipFrames.recompositions++
    }
}
