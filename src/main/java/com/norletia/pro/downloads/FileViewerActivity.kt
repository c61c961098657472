/*
 * Shows one file full-screen: images through a pinch-zoomable Coil view, and PDFs drawn page by
 * page with the platform PdfRenderer. Callers use start, which packs the URI, display name and
 * MIME type into extras, and onCreate reads them back before handing them to the composable
 * content. openPfd supplies the file descriptor that PdfPages renders from. deleteImage removes a
 * file either through NorletiaDownloads, when the URI belongs to a tracked download, or directly
 * by path or ContentResolver.
 */
package com.norletia.pro.downloads

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FileViewerActivity : ComponentActivity() {
    companion object {
        const val EXTRA_URI = "uri"
        const val EXTRA_NAME = "name"
        const val EXTRA_MIME = "mime"

        /**
         * The MIME prefix decides first, then the lowercased extension; with a null MIME type,
         * "photo.JPG" gives "jpg" and counts, while a name with no dot gives an empty extension
         * and does not.
         */
        fun isImage(mime: String?, name: String): Boolean {
            if ((mime ?: "").startsWith("image/")) return true
            val ext = name.substringAfterLast('.', "").lowercase()
            return ext in setOf("jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "avif")
        }

        /**
         * Any MIME type containing "pdf", such as "application/pdf", matches; otherwise a
         * case-insensitive ".pdf" suffix on the name decides.
         */
        fun isPdf(mime: String?, name: String): Boolean {
            if ((mime ?: "").contains("pdf")) return true
            return name.lowercase().endsWith(".pdf")
        }

        /**
         * FLAG_ACTIVITY_NEW_TASK is added only for a non-Activity context, because Android
         * requires a new task when starting an activity from outside one; a null MIME type is
         * stored and read back as null.
         */
        fun start(ctx: Context, uri: String, name: String, mime: String?) {
            ctx.startActivity(
                Intent(ctx, FileViewerActivity::class.java)
                    .putExtra(EXTRA_URI, uri)
                    .putExtra(EXTRA_NAME, name)
                    .putExtra(EXTRA_MIME, mime)
                    .addFlags(if (ctx is Activity) 0 else Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no URI there is nothing to show, so the activity closes and returns before
        // setContent runs.
        val uri = intent.getStringExtra(EXTRA_URI) ?: run { finish(); return }
        val name = intent.getStringExtra(EXTRA_NAME) ?: ""
        val mime = intent.getStringExtra(EXTRA_MIME)
        // The viewer with its Close/Edit/Share/Delete bar (a tap on the content shows it).
        setContent { FileViewerOnCreateContent(mime, name, this, uri) }
    }

    /** Pinch-zoom (1x–6x), drag when zoomed. */
    @Composable
    private fun ZoomImage(uri: String) {
        // Zoom and pan state survive recomposition and is not keyed on the URI.
        var scale by remember { mutableFloatStateOf(1f) }
        var offX by remember { mutableFloatStateOf(0f) }
        var offY by remember { mutableFloatStateOf(0f) }
        // data: URIs are decoded to bytes; other URIs are passed on as parsed Uris.
        val source: Any = remember(uri) {
            if (uri.startsWith("data:")) {
                // Only the text after the first comma is Base64-decoded; if decoding throws, the
                // raw string is passed to Coil unchanged.
                runCatching { Base64.decode(uri.substringAfter(","), Base64.DEFAULT) }
                    .getOrElse { uri }
            } else Uri.parse(uri)
        }
        AsyncImage(
            model = source,
            contentDescription = null,
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    detectTransformGestures { _, pan, zoom, _ ->
                        val ns = (scale * zoom).coerceIn(1f, 6f)
                        // Pan accumulates only while zoomed in; once back at 1x the offsets are
                        // cleared so the image returns to centre.
                        if (ns > 1f) { offX += pan.x; offY += pan.y } else { offX = 0f; offY = 0f }
                        scale = ns
                    }
                }
                .graphicsLayer {
                    // The transform is applied at draw time, so zooming does not change layout.
                    scaleX = scale
                    scaleY = scale
                    translationX = offX
                    translationY = offY
                }
        )
    }

    /** Renders a PDF page by page. */
    @Composable
    private fun PdfPages(uri: String) {
        // Built once per composition; if the PdfRenderer constructor throws, the descriptor is
        // closed before the error is rethrown, and any failure or null descriptor leaves the
        // renderer null.
        val renderer = remember {
            runCatching {
                openPfd(uri)?.let { pfd ->
                    runCatching { PdfRenderer(pfd) }
                        .onFailure { runCatching { pfd.close() } }
                        .getOrThrow()
                }
            }.getOrNull()
        }
        val lock = remember { Any() }   // guards the shared renderer across concurrent page renders
        // Closing takes the same lock as page rendering, so the renderer is not closed in the
        // middle of a render.
        DisposableEffect(Unit) { onDispose { synchronized(lock) { runCatching { renderer?.close() } } } }

        if (renderer == null) {
            Text(
                "Cannot open this PDF",
                modifier = Modifier.padding(start = 16.dp, top = 96.dp),
                color = Color.White
            )
            return
        }
        // Every page bitmap is as wide as the screen in pixels.
        val widthPx = resources.displayMetrics.widthPixels
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(top = 80.dp, bottom = 24.dp)
        ) {
            items(count = renderer.pageCount) { i ->
                val page by produceState<Bitmap?>(null, i) {
                    value = withContext(Dispatchers.IO) {
                        // PdfRenderer allows only one open page at a time
                        synchronized(lock) {
                            // A page that fails to open or render, including after the renderer
                            // was closed, stays null and shows nothing.
                            runCatching {
                                renderer.openPage(i).use { p ->
                                    val h = (widthPx.toFloat() * p.height / p.width).toInt().coerceAtLeast(1)
                                    Bitmap.createBitmap(widthPx, h, Bitmap.Config.ARGB_8888).apply {
                                        // A new bitmap is transparent, so it is filled white to
                                        // give the page a paper background.
                                        eraseColor(android.graphics.Color.WHITE)
                                        p.render(this, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                                    }
                                }
                            }.getOrNull()
                        }
                    }
                }
                page?.let {
                    Image(
                        it.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        }
    }

    /** Opens a file:// or content URI as a ParcelFileDescriptor for PdfRenderer. */
    internal fun openPfd(uri: String): android.os.ParcelFileDescriptor? {
        // Any exception becomes null, which PdfPages shows as "Cannot open this PDF".
        return try {
            val u = Uri.parse(uri)
            // file URIs are opened directly by path; every other scheme goes through the
            // ContentResolver in read-only mode.
            when (u.scheme) {
                "file" -> android.os.ParcelFileDescriptor.open(
                    java.io.File(u.path ?: ""),
                    android.os.ParcelFileDescriptor.MODE_READ_ONLY
                )
                else -> contentResolver.openFileDescriptor(u, "r")
            }
        } catch (t: Throwable) { null }
    }

    internal fun deleteImage(uri: String): Boolean {
        // data and http URIs have no local file behind them, so nothing is deleted and false is
        // returned.
        if (uri.startsWith("data:") || uri.startsWith("http")) return false
        // A URI matching a tracked download is deleted through NorletiaDownloads by its id.
        val item = NorletiaDownloads.items.value.firstOrNull { it.contentUri == uri }
        if (item != null) {
            NorletiaDownloads.deleteFile(this, item.id)
            return true
        }
        return try {
            val u = Uri.parse(uri)
            if (u.scheme == "file") {
                // File.delete returns false when the file does not exist or cannot be removed.
                File(u.path!!).delete()
            } else {
                // Success means the provider reported at least one deleted row; any thrown error
                // results in false.
                contentResolver.delete(u, null, null) > 0
            }
        } catch (t: Throwable) { false }
    }
}
