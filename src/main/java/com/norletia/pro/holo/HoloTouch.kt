/*
 * Turns raw touches on the overlay view into scene changes. Every event first refreshes the view
 * size, then goes to the pinch detector and then the gesture detector, so the scaling flag a pinch
 * sets is already up when the drag and fling handlers run. Both detectors share that flag and the
 * size fields. They write zoom, drag yaw and drag pitch on the shared scene, and call the close
 * callback for closing flings and backdrop taps.
 */
package com.norletia.pro.holo

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import kotlin.math.min

/**
 * Native touch input for the overlay:
 *   - pinch zooms the scene, and a drag is ignored while pinching or with a second finger;
 *   - one-finger drag rotates the scene;
 *   - a close swipe closes, and so does a tap outside the shown image;
 *   - double-tap resets the view.
 */
class HoloTouch(
    ctx: Context,
    private val scene: HoloScene,
    private val onClose: () -> Unit
) : View.OnTouchListener {

    // View size in px, updated on every touch (read inside gesture callbacks;
    // defaulting to 1 keeps us safe before the first event).
    private var w = 1f
    private var h = 1f
    /**
     * Set from scale begin to scale end. The scroll and fling handlers read it so that a pinch
     * never also rotates or closes.
     */
    private var scaling = false
    /** Set when a pinch begins and kept until the next first finger down, so a fling ending it never closes. */
    private var pinched = false

    private val scale = ScaleGestureDetector(ctx, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScaleBegin(d: ScaleGestureDetector): Boolean {
            scaling = true; pinched = true; return true
        }

        override fun onScale(d: ScaleGestureDetector): Boolean {
            // Zoom multiplies by the per-event factor and stays within 0.8..3.0. For example, zoom
            // 2.8 with factor 1.2 gives 3.36, which is clamped to 3.0.
            scene.zoom = (scene.zoom * d.scaleFactor).coerceIn(0.8f, 3.0f)
            return true
        }

        override fun onScaleEnd(d: ScaleGestureDetector) { scaling = false }
    })

    private val gest = GestureDetector(ctx, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true from onDown lets the detector go on to report scrolls, flings and taps
        // for this gesture.
        override fun onDown(e: MotionEvent) = true

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            // Never rotate from a pinch or a stray second finger.
            if (scaling || e2.pointerCount > 1) return false
            // Drag deltas → yaw/pitch, ±95° of travel across the screen, in the clamped
            // already-dragged space so it can't accumulate past the cap.
            scene.dragYaw = HoloMath.clampTilt(scene.dragYaw - (dx / w) * 95f, scene.maxTilt)
            // Yaw and pitch use the same rate of 95° per full width or height. For example, a
            // scroll step with dx = 100 on a 1000 px wide view lowers yaw by 9.5°. Pitch is capped
            // at the smaller of maxTilt and 85°.
            scene.dragPitch = HoloMath.clampTilt(scene.dragPitch + (dy / h) * 95f, min(scene.maxTilt, 85f))
            return true
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
            // A fling that counts as a close swipe closes the viewer.
            if (HoloGestures.isCloseSwipe(vx, vy, scene.zoom, scaling || pinched)) { onClose(); return true }
            return false
        }

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            // Tapping inside the image does nothing; tapping the backdrop closes.
            val shown = scene.shownRect
            // A null shownRect counts as outside, so a tap closes the viewer whenever no image
            // area is known.
            if (shown == null || HoloGestures.isOutside(shown, e.x, e.y)) onClose()
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            scene.dragYaw = 0f; scene.dragPitch = 0f; scene.zoom = 1f
            return true
        }
    })

    override fun onTouch(v: View, e: MotionEvent): Boolean {
        // The size is refreshed before dispatch so the scroll handler divides by the current view
        // size. Holding it at 1 or more keeps a zero-size view from dividing by zero.
        w = v.width.toFloat().coerceAtLeast(1f)
        h = v.height.toFloat().coerceAtLeast(1f)
        if (e.actionMasked == MotionEvent.ACTION_DOWN) pinched = false
        scale.onTouchEvent(e)
        gest.onTouchEvent(e)
        // Calling performClick on lift keeps the view's click path intact. Returning true consumes
        // every event, so both detectors see the whole gesture.
        if (e.actionMasked == MotionEvent.ACTION_UP) v.performClick()
        return true
    }
}
