/*
 * Renders every page of an open PdfRenderer into a lazy vertical list, one row per page. Each row
 * starts as a white placeholder. A coroutine then renders its page off the main thread into a
 * bitmap of the given pixel width and stores it in the row's remembered state, which recomposes
 * the row with the image. The shared lock serializes page access, so any other code opening pages
 * on the same renderer must synchronize on the same lock.
 */
package com.norletia.pro.downloads

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Continuous vertical page list. */
internal class PdfPagesList(
    private val renderer: PdfRenderer,
    private val lock: Any,
    private val width: Int
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        lazyListScope.items(renderer.pageCount) { index ->
            var pageBitmap by remember { mutableStateOf<Bitmap?>(null) }
            // Keyed on the index, so rendering runs once per row composition and is cancelled if
            // the row leaves composition.
            LaunchedEffect(index) {
                pageBitmap = withContext(Dispatchers.IO) {
                    // The renderer allows only one open page at a time
                    synchronized(lock) {
                        // The page is closed by use before the lock is released, so the next page
                        // can open. The height keeps the page's proportions: width 1080 on a 612
                        // by 792 page gives 1080 * 792 / 612 = 1397.6, truncated to 1397.
                        renderer.openPage(index).use { page ->
                            val bitmap = Bitmap.createBitmap(
                                width,
                                (width.toFloat() * page.height / page.width).toInt(),
                                Bitmap.Config.ARGB_8888
                            )
                            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                            bitmap
                        }
                    }
                }
            }
            // Until the bitmap arrives, the row uses a fixed fallback ratio so it keeps a nonzero
            // height. Afterwards it matches the bitmap's own ratio.
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 0.dp, vertical = 4.dp)
                    .aspectRatio(pageBitmap?.let { it.width.toFloat() / it.height } ?: 0.707f)
                    .background(Color.White),
                contentAlignment = Alignment.TopStart
            ) {
                pageBitmap?.let { Image(it.asImageBitmap(), contentDescription = "Page ${index + 1}", Modifier.fillMaxSize()) }
            }
        }
    }
}
