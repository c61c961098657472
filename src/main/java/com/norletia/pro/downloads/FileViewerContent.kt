/*
 * Shows a downloaded file full-screen on black. Images go through Coil with pinch-zoom state kept
 * in three remembered floats. PDFs are shown as a lazy list of pages drawn from one PdfRenderer,
 * and any other type shows a short message. A tap anywhere flips the caller-owned controlsVisible
 * flag, and the button row is drawn only while that flag is true. The renderer is opened once per
 * uri and closed on dispose while holding the same lock object that is handed to the page list.
 */
package com.norletia.pro.downloads

import android.graphics.pdf.PdfRenderer
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * The viewer's content: a zoomable image or the PDF's pages, and a bar with Close, Edit (images),
 * Share and Delete that a tap on the content shows or hides.
 */
@Composable
internal fun FileViewerContent(
    mime: String?,
    name: String?,
    activity: FileViewerActivity,
    uriStr: String?,
    controlsVisible: MutableState<Boolean>,
) {
    // A null uri draws nothing at all, not even the black background or the controls bar.
    val uri = uriStr ?: return
    val label = name.orEmpty()
    // Worked out once, so the image branch and the Edit button always agree on whether this is an
    // image.
    val image = FileViewerActivity.isImage(mime, label)
    Box(Modifier.fillMaxSize().background(Color.Black).clickable { controlsVisible.value = !controlsVisible.value }) {
        when {
            image -> {
                // Scale 1 with offsets 0 means unzoomed and centred. zoomGestures writes these
                // three states and the graphics layer reads them, and remember keeps them across
                // recompositions.
                val scale = remember { mutableFloatStateOf(1f) }
                val ox = remember { mutableFloatStateOf(0f) }
                val oy = remember { mutableFloatStateOf(0f) }
                AsyncImage(
                    model = Uri.parse(uri), contentDescription = label, contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize()
                        .pointerInput(Unit) { zoomGestures(scale, ox, oy) }
                        .graphicsLayer(ZoomGraphicsLayer(scale, ox, oy)),
                )
            }
            FileViewerActivity.isPdf(mime, label) -> {
                // Each step is guarded separately. If the descriptor opens but PdfRenderer throws,
                // the descriptor is closed so it is not left open. Any failure yields null, which
                // shows the error text. The key is the uri, so a different file reopens the
                // renderer.
                val renderer = remember(uri) { runCatching { activity.openPfd(uri)?.let { pfd -> runCatching { PdfRenderer(pfd) }.onFailure { runCatching { pfd.close() } }.getOrNull() } }.getOrNull() }
                val lock = remember { Any() }
                // Keyed on the renderer, so it is closed when the viewer leaves or when a new uri
                // replaces it. The lock is the object also given to PdfPagesList.
                DisposableEffect(renderer) { onDispose { synchronized(lock) { runCatching { renderer?.close() } } } }
                if (renderer == null) Text("Cannot open this PDF", color = Color.White, modifier = Modifier.padding(16.dp))
                else {
                    // The page list gets the renderer, the shared lock and the screen width in
                    // pixels.
                    LazyColumn(Modifier.fillMaxSize(), content = PdfPagesList(renderer, lock, activity.resources.displayMetrics.widthPixels))
                }
            }
            else -> Text("Preview not available for this type.", color = Color.White, modifier = Modifier.padding(16.dp))
        }
        if (controlsVisible.value) {
            Row(Modifier.fillMaxWidth().align(Alignment.TopStart).background(Color(0xAA000000)).padding(4.dp)) {
                TextButton(onClick = CloseAction(activity)) { Text("Close", color = Color.White) }
                if (image) TextButton(onClick = EditAction(activity, uri)) { Text("Edit", color = Color.White) }
                TextButton(onClick = ShareAction(mime, activity, uri)) { Text("Share", color = Color.White) }
                // The viewer closes only when deleteImage reports success; otherwise it stays open
                // on the same file.
                TextButton(onClick = { if (activity.deleteImage(uri)) activity.finish() }) { Text("Delete", color = Color.White) }
            }
        }
    }
}
