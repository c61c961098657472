package com.norletia.pro.holo

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.norletia.pro.browser.ImageActions
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Görüntüyü önbelleğe kaydeden mantık.
 *
 * Akış:
 *   fetchedState varsa → o veri kullanılır
 *   fetchedState yoksa → snapshot bitmap → PNG byte → "image/png"
 *   İkisi de yoksa ya da kayıt sırasında hata olursa → sessizce düş
 *
 * Uri alındıktan sonraki adım ana thread'de çalışır.
 */
suspend fun saveSnapshot(
    req: HoloViewer.Request,
    ctx: Context,
    fetchedState: MutableState<ImageActions.Fetched?>,
) {
    val fetched: ImageActions.Fetched?
    val current = fetchedState.value
    val snapshot = req.snapshot
    // A value already in the state wins; the snapshot is only re-encoded when nothing was fetched.
    if (current != null) {
        // Orijinal veri zaten yüklenmiş
        fetched = current
    } else if (snapshot != null) {
        // Orijinal veri yok, snapshot bitmap'den çıkart
        val bos = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument 100 has no effect.
        snapshot.compress(
            Bitmap.CompressFormat.PNG, 100, bos
        )
        fetched = ImageActions.Fetched(bos.toByteArray(), "image/png")
    } else {
        fetched = null
    }

    val toSave = fetched ?: return
    try {
        val uri = ImageActions.toCacheUri(ctx, toSave)
        // Only the write switches to the main thread; toCacheUri runs on the caller's dispatcher.
        withContext(Dispatchers.Main) {
            shareImage(ctx, uri, toSave)
        }
    } catch (e: Throwable) { /* sessizce düş */ }
}
