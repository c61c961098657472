package com.norletia.pro.ui.sheets

/** Runs a long-press image menu action. */
internal class ImageMenuActionRunner(private val action: () -> Unit) : () -> Unit {
    /**
     * Each call runs the wrapped action once, with no checks added.
     */
    override fun invoke() = action()
}
