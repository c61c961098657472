/*
 * Wraps the downloads callback so MenuStack.launch receives it as a plain function object.
 */
package com.norletia.pro.ui.menu

internal class SoulMenuDownloadsInnerAction(private val onDownloads: () -> Unit) : () -> Unit {
    override fun invoke() {
        onDownloads()
    }
}
