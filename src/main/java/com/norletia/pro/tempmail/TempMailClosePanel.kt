/*
 * Zero-argument callback that hides the panel by setting the shared `panel` flag to false.
 */
package com.norletia.pro.tempmail

/** Hides the panel. */
internal class TempMailClosePanel(private val ui: TempMailUi) : () -> Unit {

    override fun invoke() {
        ui.panel = false
    }
}
