/*
 * Picks the question field's placeholder from whether an image thumbnail is attached and whether
 * the panel is on a page.
 */
package com.norletia.pro.nextgen

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

/** Question field placeholder (@Composable). */
internal class ImagePlaceholderText(private val onPage: Boolean, private val imageThumb: MutableState<ImageBitmap?>) {
    @Composable
    operator fun invoke() {
        // An attached image wins: with a thumbnail set and onPage true, the text is "Ask about
        // this image…".
        Text(
            if (imageThumb.value != null) "Ask about this image…"
            else if (onPage) "Ask about this page, or anything…"
            else "Ask anything…"
        )
    }
}
