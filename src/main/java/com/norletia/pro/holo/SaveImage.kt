/*
 * Saves the viewer's image to Downloads, using the fetched bytes if present and otherwise the
 * request's snapshot encoded as PNG, then shows a toast.
 */
package com.norletia.pro.holo

import android.content.Context
import androidx.compose.runtime.MutableState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.ImageActions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveImage(
    req: HoloViewer.Request,
    ctx: Context,
    fetchedState: MutableState<ImageActions.Fetched?>,
    vm: BrowserViewModel,
) {
    // If there are no fetched bytes and no snapshot, f stays null, nothing is saved and the
    // failure toast shows.
    val f = fetchedState.value ?: req.snapshot?.let { bmp ->
        val bytes = java.io.ByteArrayOutputStream()
            .also { bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
            .toByteArray()
        ImageActions.Fetched(bytes, "image/png")
    }
    // The current time in milliseconds varies the file name from one save to the next.
    val uri = f?.let { ImageActions.saveBytesToDownloads(ctx, it, "image_3d_${System.currentTimeMillis()}") }
    withContext(Dispatchers.Main) {
        vm.toast(if (uri != null) "Image saved to Downloads/Aco" else "Could not save image")
    }
}
