package com.norletia.pro.browser

import android.content.ContentValues
import android.graphics.Bitmap
import android.os.Build
import android.os.SystemClock
import android.provider.MediaStore
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

// Helpers of WebCommandExecutor: the virtual mouse's synthetic pointer events and the screenshot file.

internal fun mouseX(c: WebCommand): Float = when (c) {
    is WebCommand.MouseClick -> c.x
    is WebCommand.MouseDoubleClick -> c.x
    is WebCommand.MouseLongPress -> c.x
    is WebCommand.MouseHover -> c.x
    is WebCommand.MouseScroll -> c.x
    is WebCommand.MouseDrag -> c.x
    else -> 0f
}

internal fun mouseY(c: WebCommand): Float = when (c) {
    is WebCommand.MouseClick -> c.y
    is WebCommand.MouseDoubleClick -> c.y
    is WebCommand.MouseLongPress -> c.y
    is WebCommand.MouseHover -> c.y
    is WebCommand.MouseScroll -> c.y
    is WebCommand.MouseDrag -> c.y
    else -> 0f
}

/** The deepest visible view under (x, y) in [root]'s coordinates, topmost child first. */
private fun viewAt(root: View, x: Float, y: Float): View? {
    if (root.visibility != View.VISIBLE || x < 0 || y < 0 || x >= root.width || y >= root.height) return null
    if (root is ViewGroup && root !is WebView) {
        for (i in root.childCount - 1 downTo 0) {
            val ch = root.getChildAt(i)
            viewAt(ch, x - ch.left + root.scrollX, y - ch.top + root.scrollY)?.let { return it }
        }
    }
    return root
}

/**
 * App chrome drawn over the page gets the pointer first: a click, double click or long press
 * whose point lies on a view other than the page is delivered to the window as a tap there.
 * Returns true when the app UI took the event.
 */
internal fun routeUi(root: View, c: WebCommand, x: Float, y: Float): Boolean {
    if (c !is WebCommand.MouseClick && c !is WebCommand.MouseDoubleClick && c !is WebCommand.MouseLongPress) return false
    val hit = viewAt(root, x, y) ?: return false
    var v: View? = hit
    while (v != null) { if (v is WebView) return false; v = v.parent as? View }
    val taps = if (c is WebCommand.MouseDoubleClick) 2 else 1
    repeat(taps) {
        val t = SystemClock.uptimeMillis()
        MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0).also { e -> root.dispatchTouchEvent(e); e.recycle() }
        val up = if (c is WebCommand.MouseLongPress) t + 600 else t + 40
        MotionEvent.obtain(t, up, MotionEvent.ACTION_UP, x, y, 0).also { e -> root.dispatchTouchEvent(e); e.recycle() }
    }
    return true
}

private fun mouseEvent(down: Long, time: Long, action: Int, x: Float, y: Float, buttons: Int): MotionEvent {
    val props = arrayOf(MotionEvent.PointerProperties().apply { id = 0; toolType = MotionEvent.TOOL_TYPE_MOUSE })
    val coords = arrayOf(MotionEvent.PointerCoords().apply { this.x = x; this.y = y; pressure = 1f; size = 1f })
    return MotionEvent.obtain(down, time, action, 1, props, coords, 0, buttons, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0)
}

private fun press(wv: WebView, x: Float, y: Float, buttons: Int, holdMs: Long) {
    val t = SystemClock.uptimeMillis()
    mouseEvent(t, t, MotionEvent.ACTION_DOWN, x, y, buttons).also { wv.dispatchTouchEvent(it); it.recycle() }
    val up = Runnable { mouseEvent(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0).also { wv.dispatchTouchEvent(it); it.recycle() } }
    if (holdMs > 0) wv.postDelayed(up, holdMs) else up.run()
}

internal fun dispatchVirtualMouseClick(wv: WebView, x: Float, y: Float, secondary: Boolean) {
    // The secondary button opens the page's context menu, as a long press does.
    if (secondary) press(wv, x, y, MotionEvent.BUTTON_SECONDARY, 600) else press(wv, x, y, MotionEvent.BUTTON_PRIMARY, 0)
}

internal fun dispatchVirtualMouseDoubleClick(wv: WebView, x: Float, y: Float) {
    press(wv, x, y, MotionEvent.BUTTON_PRIMARY, 0)
    wv.postDelayed({ press(wv, x, y, MotionEvent.BUTTON_PRIMARY, 0) }, 80)
}

internal fun dispatchVirtualMouseLongPress(wv: WebView, x: Float, y: Float) {
    press(wv, x, y, MotionEvent.BUTTON_PRIMARY, 650)
}

internal fun dispatchVirtualMouseScroll(wv: WebView, x: Float, y: Float, deltaY: Float, deltaX: Float) {
    val t = SystemClock.uptimeMillis()
    val props = arrayOf(MotionEvent.PointerProperties().apply { id = 0; toolType = MotionEvent.TOOL_TYPE_MOUSE })
    val coords = arrayOf(MotionEvent.PointerCoords().apply {
        this.x = x; this.y = y
        setAxisValue(MotionEvent.AXIS_VSCROLL, deltaY)
        setAxisValue(MotionEvent.AXIS_HSCROLL, deltaX)
    })
    MotionEvent.obtain(t, t, MotionEvent.ACTION_SCROLL, 1, props, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0)
        .also { wv.dispatchGenericMotionEvent(it); it.recycle() }
}

private var dragDownAt = 0L

/** [phase] "start" presses, "move" drags, "end" releases the held button. */
internal fun dispatchVirtualMouseDrag(wv: WebView, x: Float, y: Float, phase: String) {
    val now = SystemClock.uptimeMillis()
    val action = when (phase) {
        "start" -> { dragDownAt = now; MotionEvent.ACTION_DOWN }
        "end" -> MotionEvent.ACTION_UP
        else -> MotionEvent.ACTION_MOVE
    }
    if (dragDownAt == 0L) dragDownAt = now
    mouseEvent(dragDownAt, now, action, x, y, if (action == MotionEvent.ACTION_UP) 0 else MotionEvent.BUTTON_PRIMARY)
        .also { wv.dispatchTouchEvent(it); it.recycle() }
    if (action == MotionEvent.ACTION_UP) dragDownAt = 0L
}

internal fun dispatchVirtualMouseHover(wv: WebView, x: Float, y: Float) {
    val t = SystemClock.uptimeMillis()
    mouseEvent(t, t, MotionEvent.ACTION_HOVER_MOVE, x, y, 0).also { wv.dispatchGenericMotionEvent(it); it.recycle() }
}

/** Saves a page screenshot as a PNG in Pictures/NorletiaPro; true when it was written. */
internal fun saveBitmap(wv: WebView, bmp: Bitmap): Boolean = try {
    val resolver = wv.context.contentResolver
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, "Screenshot_${System.currentTimeMillis()}.png")
        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        if (Build.VERSION.SDK_INT >= 29) put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/NorletiaPro")
    }
    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
    uri != null && (resolver.openOutputStream(uri)?.use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } ?: false)
} catch (_: Throwable) {
    false
}
