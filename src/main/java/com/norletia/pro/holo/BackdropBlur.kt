/*
 * Computes HoloViewer.blurBitmap of the full image in the caller's coroutine context, then stores
 * the result as the backdrop.
 */
package com.norletia.pro.holo

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun blurBackdrop(full: Bitmap, backdrop: MutableState<Bitmap?>) {
    val blurredygon = HoloViewer.blurBitmap(full, 3)
    // The state is written on the main dispatcher, whichever thread did the blurring.
    withContext(Dispatchers.Main) { backdrop.value = blurredygon }
}
