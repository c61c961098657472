package com.norletia.pro.ai

/** Hard switch for this distribution: AI features are off. */
object AiOff {
    /** true = all AI off in this build. */
    const val ON = true
    /**
     * Const, so the text is inlined wherever it is used.
     */
    const val MESSAGE = "AI features are removed from NxT PrO."
}
