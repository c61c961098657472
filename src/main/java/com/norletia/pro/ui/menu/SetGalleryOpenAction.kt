/*
 * Raises WorldStyles.galleryOpen when invoked; it never sets the flag back to false.
 */
package com.norletia.pro.ui.menu

import com.norletia.pro.ui.theme.WorldStyles

internal object SetGalleryOpenAction : () -> Unit {
    override fun invoke() {
        WorldStyles.galleryOpen = true
    }
}
