/*
 * Closes the gallery by clearing the shared WorldStyles.galleryOpen flag.
 */
package com.norletia.pro.ui.navigation

import com.norletia.pro.ui.theme.WorldStyles

internal object GalleryCloseAction : () -> Unit {
    override fun invoke() {
        WorldStyles.galleryOpen = false
    }
}
