/*
 * Turns a full-screen view into a touchpad for the PC. Touch events are reduced to relative moves,
 * two-finger scrolls and taps, then written as JSON lines to WifiLink.mouseSock on one background
 * thread, so socket writes stay off the UI thread and keep their order. A one-second tick on the
 * main looper and the WifiLink.onMouse callback both repaint the status line from the link's
 * state. onCreate sets the companion flag open; onDestroy clears it, unhooks the callback and
 * shuts the writer down.
 */
package com.norletia.pro.mirror

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.Executors
import kotlin.math.abs
import org.json.JSONObject

/** NorleTia Mouse: the phone as the PC's touchpad over the paired mouse channel ([WifiLink.mouseSock]).
 *  One JSON line per event: `{"t":"move","dx","dy"}`, `{"t":"click","b":"left|right"}`, `{"t":"scroll","dy"}`. */
class TouchpadActivity : Activity() {
    private lateinit var status: TextView
    /**
     * A single thread keeps events in the order they were queued, so moves and clicks reach the PC
     * in sequence.
     */
    private val out = Executors.newSingleThreadExecutor()
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Posted in onResume and removed in onPause, so the status refreshes only while the screen is
     * in front.
     */
    private val tick = object : Runnable { override fun run() { paint(); ui.postDelayed(this, 1000) } }
    /**
     * Gesture state: the last pointer position, the total travel since the finger went down (sum
     * of |dx|+|dy| in pixels), the most fingers seen, and the down time used to detect a tap.
     */
    private var lx = 0f; private var ly = 0f; private var moved = 0f; private var fingers = 1; private var downAt = 0L

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        open = true
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.parseColor("#0b0f1e")) }
        status = TextView(this).apply { textSize = 15f; setTextColor(Color.WHITE); setPadding(30, 30, 30, 30) }
        // Returning true consumes the whole gesture, so the pad keeps receiving MOVE and UP
        // events.
        val pad = View(this).apply { setBackgroundColor(Color.parseColor("#182033")); setOnTouchListener { _, e -> touch(e); true } }
        col.addView(status)
        col.addView(pad, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(col)
        // Mouse-link changes repaint at once instead of waiting for the next tick.
        WifiLink.onMouse = { paint() }
    }

    override fun onResume() { super.onResume(); ui.post(tick) }
    override fun onPause() { ui.removeCallbacks(tick); super.onPause() }
    override fun onDestroy() { open = false; WifiLink.onMouse = null; out.shutdown(); super.onDestroy() }

    private fun paint() {
        status.text = when {
            WifiLink.mouseSock?.isClosed == false -> "🖱 Connected to ${WifiLink.mousePc} — move a finger to move the pointer, tap to click, two fingers to scroll or right-click"
            WifiLink.pending() -> "On the PC open NxT PrO › NorleTia Mouse and type the PIN: ${WifiLink.otp}"
            else -> "No PIN — open NorleTia Mouse from the menu again."
        }
    }

    private fun touch(e: MotionEvent) {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { lx = e.x; ly = e.y; moved = 0f; fingers = 1; downAt = e.eventTime }
            // fingers only grows during a gesture, so a brief second finger still turns the
            // release into a right-click.
            MotionEvent.ACTION_POINTER_DOWN -> fingers = maxOf(fingers, e.pointerCount)
            // Re-anchors to a finger that stays down (index 1 if index 0 lifted, else 0), so the
            // next MOVE doesn't jump by the distance between the fingers.
            MotionEvent.ACTION_POINTER_UP -> { val i = if (e.actionIndex == 0) 1 else 0; lx = e.getX(i); ly = e.getY(i) }
            MotionEvent.ACTION_MOVE -> {
                // Example: from (100,200) to (107.6,195) gives dx 7.6 and dy -5, and moved grows
                // by 12.6; toInt then sends dx 7, so sub-pixel motion is dropped.
                val dx = e.x - lx; val dy = e.y - ly
                lx = e.x; ly = e.y; moved += abs(dx) + abs(dy)
                // With two or more fingers only the vertical delta is sent, as a scroll.
                if (e.pointerCount >= 2) send(JSONObject().put("t", "scroll").put("dy", dy.toInt()))
                else send(JSONObject().put("t", "move").put("dx", dx.toInt()).put("dy", dy.toInt()))
            }
            // A tap needs under 12 px of travel and under 300 ms between down and up.
            MotionEvent.ACTION_UP -> if (moved < 12f && e.eventTime - downAt < 300)
                send(JSONObject().put("t", "click").put("b", if (fingers >= 2) "right" else "left"))
        }
    }

    private fun send(j: JSONObject) {
        // Without a mouse socket the event is dropped.
        val s = WifiLink.mouseSock ?: return
        try {
            // The outer catch covers submits after the executor is shut down; write errors on the
            // worker are swallowed.
            out.execute { try { s.getOutputStream().apply { write((j.toString() + "\n").toByteArray()); flush() } } catch (_: Throwable) {} }
        } catch (_: Throwable) {}
    }

    companion object {
        /** True while the touchpad is on screen. */
        @Volatile var open = false
    }
}
