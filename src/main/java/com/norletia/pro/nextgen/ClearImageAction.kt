/*
 * Detaches the current image from the panel by clearing its data URI and its thumbnail.
 */
package com.norletia.pro.nextgen

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

/** Removes the attached image. */
internal class ClearImageAction(private val imageUri: MutableState<String?>, private val imageThumb: MutableState<ImageBitmap?>) : Function0<Unit> {
    override fun invoke() {
        // Both holders are cleared together so that no thumbnail remains without a matching URI.
        imageUri.value = null
        imageThumb.value = null
    }
}
