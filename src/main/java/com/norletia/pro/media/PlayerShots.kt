/*
 * Captures the player's current video frame and saves it as a PNG. A TextureView's bitmap is read
 * directly, and a SurfaceView's content is copied with PixelCopy. Both paths hand the bitmap to a
 * background thread to save, then post the result message back to the main looper. Early failures
 * call onMsg at once, on the caller's thread. Saving goes through MediaStore on API 29 and above,
 * and to app-specific external storage on older versions.
 */
package com.norletia.pro.media

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.TextureView
import androidx.media3.ui.PlayerView
import java.io.File
import java.io.FileOutputStream

/**
 * Saves the current player frame as a PNG.
 *
 * - TextureView: the frame is read directly with getBitmap().
 * - SurfaceView: the frame is copied with PixelCopy.
 */
object PlayerShots {

    fun capture(ctx: Context, pv: PlayerView?, title: String, posMs: Long, onMsg: (String) -> Unit) {
        val sv = pv?.videoSurfaceView
        if (sv is TextureView) {
            val bmp = try { sv.bitmap } catch (_: Throwable) { null }
            if (bmp == null) { onMsg("Screenshot not available"); return }
            // Encoding and writing run off the main thread, and the result is posted back so onMsg
            // can update UI.
            Thread { val ok = save(ctx, bmp, PlayerMath.screenshotName(title, posMs))
                Handler(Looper.getMainLooper()).post { onMsg(if (ok) "📸 Saved to Pictures/NorletiaPro" else "Screenshot failed") } }.start()
            return
        }
        val surv = sv as? SurfaceView ?: run { onMsg("Screenshot not available"); return }
        // A surface with zero width or height cannot size a bitmap, so capture stops early.
        if (surv.width <= 0 || surv.height <= 0) { onMsg("Screenshot not available"); return }
        val bmp = try { Bitmap.createBitmap(surv.width, surv.height, Bitmap.Config.ARGB_8888) }
            catch (_: Throwable) { onMsg("Not enough memory"); return }
        try {
            // The callback runs on the main-looper handler given as the last argument, and bmp
            // holds the frame only when result is SUCCESS.
            PixelCopy.request(surv, bmp, { result ->
                if (result != PixelCopy.SUCCESS) { onMsg("Screenshot failed"); return@request }
                Thread { val ok = save(ctx, bmp, PlayerMath.screenshotName(title, posMs))
                    Handler(Looper.getMainLooper()).post { onMsg(if (ok) "📸 Saved to Pictures/NorletiaPro" else "Screenshot failed") } }.start()
            }, Handler(Looper.getMainLooper()))
        } catch (_: Throwable) { onMsg("Screenshot failed") }
    }

    private fun save(ctx: Context, bmp: Bitmap, name: String): Boolean = try {
        if (Build.VERSION.SDK_INT >= 29) {
            val cv = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/NorletiaPro")
            }
            val uri = ctx.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv)
                ?: return false
            // A null output stream yields false; otherwise the result is compress's own success
            // flag.
            ctx.contentResolver.openOutputStream(uri)?.use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } ?: false
        } else {
            val dir = File(ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "NorletiaPro")
            dir.mkdirs()
            FileOutputStream(File(dir, name)).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    } catch (_: Throwable) { false }
}
