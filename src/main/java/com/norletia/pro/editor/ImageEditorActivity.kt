/*
 * Loads one image from a URI on the IO dispatcher into Compose state that the Studio UI reads,
 * with the UI set up before the load finishes. Edits either replace the bitmap through commit or
 * draw into it in place after push. Both paths first copy the old bitmap onto a bounded undo
 * stack. The ver counter changes on every replacement or undo so readers can notice new pixels.
 * save writes a JPEG through MediaStore on Android 10 and later, or to a file when that fails, and
 * clears dirty only on success.
 */
package com.norletia.pro.editor

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Image Studio: opens one image (content/file/http/data URI), edits it through [Ops] in the
 * [Studio] composable, with undo, and saves a copy to Pictures/NorletiaPro.
 */
class ImageEditorActivity : ComponentActivity() {
    enum class Tool { ADJUST, FILTER, CROP, ROTATE, DRAW, BLUR, CLONE, TEXT, STICKER, SHAPE }

    /** The image being edited; brush strokes draw into it in place and bump [ver]. */
    var base by mutableStateOf<Bitmap?>(null)
    /**
     * Counts changes only; its value has no other meaning, and it also moves when base keeps the
     * same reference.
     */
    var ver by mutableIntStateOf(0)
    /**
     * Written only through setMsg, which save uses to report its outcome.
     */
    var message by mutableStateOf<String?>(null)
        private set
    /** True once the image changed since it was opened or last saved. */
    var dirty by mutableStateOf(false)
    /**
     * Set when load throws or returns null; base then stays null.
     */
    var loadFailed by mutableStateOf(false)
    /**
     * Oldest snapshot at index 0, newest at the end; entries are mutable ARGB_8888 copies, never
     * the live bitmap.
     */
    private val undoStack = ArrayList<Bitmap>()
    var undoCount by mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extra wins over the intent data; with neither, the activity finishes before
        // setContent, so no UI is built.
        val uri = intent.getStringExtra(EXTRA_URI) ?: intent.dataString ?: run { finish(); return }
        lifecycleScope.launch {
            // runCatching turns any load exception into null, so both failure kinds end in
            // loadFailed.
            val b = withContext(Dispatchers.IO) { runCatching { Ops.load(this@ImageEditorActivity, uri, MAX_SIDE) }.getOrNull() }
            if (b == null) loadFailed = true else { base = b; ver++ }
        }
        // Runs before the launched load completes, so the UI first sees base as null.
        setContent { ImageEditorActivityContent() }
    }

    /** Saves the current image for undo (kept to [MAX_UNDO] steps). */
    fun push() {
        // With no image loaded nothing is stored, and dirty is left unchanged.
        val b = base ?: return
        // A copy is needed because strokes mutate base in place; a stored reference would change
        // along with it.
        undoStack.add(b.copy(Bitmap.Config.ARGB_8888, true))
        // With MAX_UNDO 12, the 13th push drops index 0 and leaves 12 entries.
        while (undoStack.size > MAX_UNDO) undoStack.removeAt(0)
        undoCount = undoStack.size
        dirty = true
    }

    /** Replaces the image with [b] as one undoable step. */
    fun commit(b: Bitmap) {
        // Snapshot happens before the swap, so undo returns the previous image.
        push()
        base = b
        ver++
    }

    fun undo() {
        if (undoStack.isEmpty()) return
        // The current image is not saved anywhere, so an undone step cannot be redone.
        base = undoStack.removeAt(undoStack.lastIndex)
        undoCount = undoStack.size
        // Stays true even when undo returns to the image as opened.
        dirty = true
        ver++
    }

    fun setMsg(m: String) { message = m }

    /** Writes the image as JPEG to Pictures/NorletiaPro (the app's own Pictures folder when the store refuses). */
    fun save(): Uri? {
        val b = base ?: return null
        val name = "Studio_" + System.currentTimeMillis() + ".jpg"
        val uri = runCatching {
            // RELATIVE_PATH needs API 29, so older systems go straight to the file fallback.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return@runCatching null
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, name)
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/NorletiaPro")
            }
            // A null insert or stream also yields null and falls through to the file write.
            val u = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return@runCatching null
            (contentResolver.openOutputStream(u) ?: return@runCatching null).use { b.compress(Bitmap.CompressFormat.JPEG, 95, it) }
            u
        }.getOrNull() ?: runCatching {
            // Falls back to internal filesDir when external storage is unavailable.
            val dir = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: filesDir, "NorletiaPro").apply { mkdirs() }
            val f = File(dir, name)
            f.outputStream().use { b.compress(Bitmap.CompressFormat.JPEG, 95, it) }
            Uri.fromFile(f)
        }.getOrNull()
        if (uri != null) dirty = false
        setMsg(if (uri != null) "Saved to Pictures/NorletiaPro" else "Couldn't save the image")
        return uri
    }

    companion object {
        const val EXTRA_URI = "uri"
        const val MAX_SIDE = 2048
        const val MAX_UNDO = 12

        fun start(ctx: Context, uri: String) {
            ctx.startActivity(
                Intent(ctx, ImageEditorActivity::class.java)
                    .putExtra(EXTRA_URI, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or if (ctx is Activity) 0 else Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }

        /** Screen point inside the fitted image rectangle → bitmap pixel. */
        fun mapToBitmap(fit: RectF, b: Bitmap, o: Offset): PointF =
            PointF((o.x - fit.left) / fit.width() * b.width, (o.y - fit.top) / fit.height() * b.height)

        // Session state accessors used by the Studio handlers.
        fun readTool(s: MutableState<Tool>) = s.value
        fun readText(s: MutableState<String>) = s.value
        fun readSticker(s: MutableState<String>) = s.value
        fun readShape(s: MutableState<String>) = s.value
        fun readDrawMode(s: MutableState<String>) = s.value
        fun readColor(s: MutableState<Int>) = s.value
        fun readSize(s: MutableFloatState) = s.floatValue
        fun readAspect(s: MutableFloatState) = s.floatValue
        fun readCrop(s: MutableState<RectF>) = s.value
        fun writeCrop(s: MutableState<RectF>, v: RectF) { s.value = v }
        fun readCloneSrc(s: MutableState<PointF?>) = s.value
        fun writeCloneSrc(s: MutableState<PointF?>, v: PointF?) { s.value = v }
        fun writePickSrc(s: MutableState<Boolean>, v: Boolean) { s.value = v }
        fun readSession(s: MutableState<Bitmap?>) = s.value
        fun writeSession(s: MutableState<Bitmap?>, v: Bitmap?) { s.value = v }
        fun readBlurSrc(s: MutableState<Bitmap?>) = s.value
        fun writeBlurSrc(s: MutableState<Bitmap?>, v: Bitmap?) { s.value = v }
        fun readShapeDrag(s: MutableState<Pair<Offset, Offset>?>) = s.value
        fun writeShapeDrag(s: MutableState<Pair<Offset, Offset>?>, v: Pair<Offset, Offset>?) { s.value = v }
        fun writeBoxSize(s: MutableState<IntSize>, v: IntSize) { s.value = v }
    }
}

/** Commits pending adjust/filter values to the image and clears them. */
fun applyAdj(bb: Bitmap?, activity: ImageEditorActivity, adj: MutableState<Ops.Adj>) {
    // Values equal to the defaults skip the commit, so no undo step or dirty flag; adj is reset
    // either way.
    if (bb != null && adj.value != Ops.Adj()) activity.commit(Ops.applyAdj(bb, adj.value))
    adj.value = Ops.Adj()
}
