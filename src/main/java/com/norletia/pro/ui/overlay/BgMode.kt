package com.norletia.pro.ui.overlay

/** Overlay surface styles. */
enum class BgMode {
    /**
     * Declaration order is the cycle order, and TRANSPARENT wraps back to SOLID.
     */
    SOLID, BLUR, TRANSPARENT;

    /** Next mode in the cycle. */
    fun next(): BgMode = values()[(ordinal + 1) % values().size]
}
