/*
 * Does not call the downloads callback itself; it passes it to MenuStack.launch wrapped in
 * SoulMenuDownloadsInnerAction.
 */
package com.norletia.pro.ui.menu

import com.norletia.pro.ui.components.MenuStack

internal class SoulMenuDownloadsAction(private val onDownloads: () -> Unit) : () -> Unit {
    override fun invoke() {
        MenuStack.launch(SoulMenuDownloadsInnerAction(onDownloads))
    }
}
