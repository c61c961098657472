/*
 * Hands SetGalleryOpenAction to MenuStack.launch rather than setting the gallery flag directly.
 */
package com.norletia.pro.ui.menu

import com.norletia.pro.ui.components.MenuStack

internal object OpenGalleryAction : () -> Unit {
    override fun invoke() = MenuStack.launch(SetGalleryOpenAction)
}
