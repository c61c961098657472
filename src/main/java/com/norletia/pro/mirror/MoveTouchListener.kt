/*
 * The Ref holders are shared with the code that creates this listener. ACTION_DOWN records the
 * finger start and the window's page position, and MOVE and UP measure every change from those
 * values. For a maximized window, a check runs before the normal dispatch and swallows small
 * moves. On release the listener either hands the window to onWindowCloseRequested or stores the
 * clamped margins in win and calls dexPush.
 */
package com.norletia.pro.mirror

import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

import com.norletia.pro.R

import kotlin.jvm.internal.Ref.FloatRef
import kotlin.jvm.internal.Ref.IntRef
import kotlin.jvm.internal.Ref.LongRef
import kotlin.math.abs

/**
 * Drags a window inside the window area, reading movement from rawX/rawY and keeping
 * x/y inside the area. A maximized window is recentred once the drag is long enough.
 * On release the window is closed when it was dragged off the area, else its clamped
 * position is stored.
 */
internal class MoveTouchListener(
    private val layout: LinearLayout, private val activity: DexActivity, private val win: DexActivity.Win,
    private val startX: FloatRef, private val startY: FloatRef, private val startLeft: IntRef,
    private val startTop: IntRef, private val downTime: LongRef
) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        val area = activity.findViewById<View>(R.id.wm_area) ?: return false
        // A maximized window stays still until the finger moves more than 30 dp on either axis,
        // which is 60 px at density 2. After that it is placed at the horizontal centre and the
        // event goes on to the normal move handling.
        if (event.actionMasked == MotionEvent.ACTION_MOVE && win.maximized) {
            val center = ((area.width - layout.width) / 2).coerceAtLeast(0)
            val dragged = abs(event.rawX - startX.element) >
                    (activity.resources.displayMetrics.density * 30 ) ||
                    abs(event.rawY - startY.element) > (activity.resources.displayMetrics.density * 30 )
            if (dragged) {
                layout.setPagePosition(center, win.y)
            } else {
                return true
            }
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startX.element = event.rawX
                startY.element = event.rawY
                startLeft.element = layout.pageX
                startTop.element = layout.pageY
                downTime.element = event.downTime
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // coerceAtLeast(0) keeps the upper bound from going negative when the window is
                // larger than the area, because coerceIn throws when the maximum is below the
                // minimum.
                val maxX = (area.width - layout.width).coerceAtLeast(0)
                val maxY = (area.height - layout.height).coerceAtLeast(0)
                // The new position is the start position plus the finger's movement. With
                // startLeft 100 and a move of 40 px, nx is 140, then clamped to the range 0 to
                // maxX.
                val nx = (startLeft.element + (event.rawX - startX.element)).coerceIn(0f, maxX.toFloat())
                val ny = (startTop.element + (event.rawY - startY.element)).coerceIn(0f, maxY.toFloat())
                layout.setPagePosition(nx.toInt(), ny.toInt())
                return true
            }
            MotionEvent.ACTION_UP -> {
                val upDx = event.rawX - startX.element
                // The swipe-to-close gesture counts only when the drag began in the right half of
                // the area and snapEdgeDx is more than 52 dp.
                val nearRight = startX.element > area.width / 2 && activity.snapEdgeDx > (activity.resources.displayMetrics.density * 52 )
                // The window closes when its stored x puts it fully left or right of the area, or
                // after a leftward swipe of more than 56 dp that starts near the right edge.
                if (win.x + layout.width < 0 || win.x > area.width || (upDx < (-(56 * activity.resources.displayMetrics.density)) && nearRight)) {
                    activity.onWindowCloseRequested(win)
                } else {
                    val p = layout.layoutParams as FrameLayout.LayoutParams
                    win.x = p.leftMargin.coerceIn(0, (area.width - layout.width).coerceAtLeast(0))
                    win.y = p.topMargin.coerceIn(0, (area.height - layout.height).coerceAtLeast(0))
                    activity.dexPush()
                }
                return true
            }
        }
        return false
    }
}
