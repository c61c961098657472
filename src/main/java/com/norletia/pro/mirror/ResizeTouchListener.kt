/*
 * On ACTION_DOWN the listener saves the start point and measured size into the shared Refs and
 * sets dragging. The moved flag stays false until the finger passes the movement threshold.
 * onLongPress is posted at that moment, and the first real move or the release cancels it.
 */
package com.norletia.pro.mirror

import android.graphics.drawable.Drawable
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.FloatRef
import kotlin.jvm.internal.Ref.IntRef
import kotlin.math.abs

/**
 * Corner resize of a window. A drag sets the size (never below minWidth/minHeight);
 * a hold without movement runs onLongPress after 500 ms; a release without a drag
 * restores the size and calls onDone.
 */
internal class ResizeTouchListener(
    private val layout: LinearLayout, private val startX: FloatRef, private val startY: FloatRef,
    private val startWidth: IntRef, private val startHeight: IntRef, private val moved: BooleanRef,
    private val dragging: BooleanRef, private val activity: DexActivity,
    private val title: String, private val url: String, private val icon: Drawable,
    private val onDone: () -> Unit, private val onLongPress: Runnable, private val minWidth: Int, private val minHeight: Int
) : View.OnTouchListener {

    /**
     * Converts dp to pixels, rounded to the nearest pixel. For example, 56 at density 1.5 gives
     * 84.
     */
    private fun Int.dp() = (this * activity.resources.displayMetrics.density + 0.5f).toInt()

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startX.element = event.rawX
                startY.element = event.rawY
                startWidth.element = layout.measuredWidth
                startHeight.element = layout.measuredHeight
                moved.element = false
                dragging.element = true
                v.postDelayed(onLongPress, 500)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // Moves that arrive after a release or cancel are ignored until the next
                // ACTION_DOWN sets dragging again.
                if (!dragging.element) return true
                val dx = (event.rawX - startX.element).toInt()
                val dy = (event.rawY - startY.element).toInt()
                // The threshold is 10 raw pixels on either axis, not dp. Passing it marks the
                // gesture as a resize and cancels the pending long press.
                if (abs(dx) > 10 || abs(dy) > 10) { moved.element = true; v.removeCallbacks(onLongPress) }
                if (moved.element) {
                    val p = layout.layoutParams as FrameLayout.LayoutParams
                    // The size is the start size plus the drag, with minimum limits. Starting at
                    // 400 wide with dx of -350 gives 50, which becomes minWidth if that is larger.
                    p.width = (startWidth.element + dx).coerceAtLeast(minWidth)
                    p.height = (startHeight.element + dy).coerceAtLeast(minHeight)
                    layout.layoutParams = p
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                v.removeCallbacks(onLongPress)
                val wasMoved = moved.element
                dragging.element = false
                // A cancel also takes this path even after a drag. It sets the size to the
                // measured size, at least 56 dp on each side, and then calls onDone.
                if (!wasMoved || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                    val p = layout.layoutParams as FrameLayout.LayoutParams
                    p.width = maxOf(layout.measuredWidth, 56.dp())
                    p.height = maxOf(layout.measuredHeight, 56.dp())
                    layout.layoutParams = p
                    onDone() // stop resizing
                }
                return true
            }
        }
        return false
    }
}
