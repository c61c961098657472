package com.norletia.pro.browser

import android.app.Application
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The image menu's actions (long-press on an image): each works on the image the menu was opened for.

/** Opens the pressed image in a new tab. */
fun BrowserViewModel.onImageOpenInNewTab() {
    val target = _state.value.imageMenu ?: return
    openUrlInNewTab(target.imageUrl)
}

/** Puts the image itself on the clipboard. */
fun BrowserViewModel.onImageCopy() = imageTask { ctx, t ->
    copyImageToClipboard(ctx, ImageActions.toCacheUri(ctx, ImageActions.fetch(t.imageUrl, t.pageUrl, null)))
    "Image copied"
}

/** Saves the image to Downloads/NorletiaPro. */
fun BrowserViewModel.onImageDownload() = imageTask { ctx, t ->
    val f = ImageActions.fetch(t.imageUrl, t.pageUrl, null)
    if (ImageActions.saveBytesToDownloads(ctx, f, ImageActions.fileNameFor(t.imageUrl)) != null) "Image saved to Downloads"
    else "Couldn't save the image"
}

/** Opens the share sheet with the image. */
fun BrowserViewModel.onImageShare() = imageTask { ctx, t ->
    val f = ImageActions.fetch(t.imageUrl, t.pageUrl, null)
    val uri = ImageActions.toCacheUri(ctx, f)
    withContext(Dispatchers.Main) { shareImage(ctx, uri, f) }
    null
}

// The menu closes right after the tap, so the target is taken now; the work runs off the main thread.
private fun BrowserViewModel.imageTask(block: suspend (Application, ImageMenuTarget) -> String?) {
    val target = _state.value.imageMenu ?: return
    viewModelScope.launch(Dispatchers.IO) { runImageTask(this@imageTask, target, block) }
}
