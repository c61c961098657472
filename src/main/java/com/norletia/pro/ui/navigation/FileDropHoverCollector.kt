/*
 * Collects a flow of nullable drag snapshots and turns each into at most one script call on the
 * active WebView. The hovering and last refs belong to the caller and persist across emissions, so
 * enter/leave pairing and the throttle span the whole collection. A null snapshot ends the drag,
 * and a point outside the WebView's window bounds counts as leaving. Either case sends the leave
 * script only when a hover was sent before. All script errors are swallowed so collection keeps
 * running.
 */
package com.norletia.pro.ui.navigation

import android.os.SystemClock
import android.view.View
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.webViews
import com.norletia.pro.browser.PageAssist
import com.norletia.pro.filedrop.FileDrop
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

// Forwards file-drag positions into the active tab's page as hover/leave
// events, throttled to one update every 80 ms.
internal class FileDropHoverCollector(
    private val vm: BrowserViewModel,
    private val hovering: Ref.BooleanRef,
    private val last: Ref.LongRef,
    private val fdView: View,
    private val fdStateDelegate: State<BrowserUiState>,
) : FlowCollector<FileDrop.Drag?> {
    override suspend fun emit(d: FileDrop.Drag?) {
        // The state is read on each emission, so a tab switch during a drag is followed.
        val s by fdStateDelegate
        val wv = vm.webViews.peek(s.activeTabId)
        // Nothing is sent and hovering is left as it is while no WebView exists or home is shown.
        if (wv == null || s.showHome) return
        if (d == null) {
            if (hovering.element) {
                hovering.element = false
                try { wv.evaluateJavascript(PageAssist.dragLeaveJs(), null) } catch (_: Throwable) { }
            }
        } else {
            val now = SystemClock.uptimeMillis()
            // With last at 1000, an event at 1050 is dropped and one at 1080 goes through; leaving
            // by moving outside is throttled the same way.
            if (now - last.element < 80) return
            last.element = now
            val wLoc = IntArray(2)
            val vLoc = IntArray(2)
            wv.getLocationInWindow(wLoc)
            fdView.getLocationInWindow(vLoc)
            val scale = wv.scale
            // Drag coordinates are relative to fdView; adding its window offset, a point (50, 20)
            // in a view at (0, 100) becomes (50, 120).
            val ax = d.x + vLoc[0]
            val ay = d.y + vLoc[1]
            if (!FileDrop.inside(
                    ax, ay,
                    wLoc[0].toFloat(), wLoc[1].toFloat(),
                    wLoc[0] + wv.width.toFloat(), wLoc[1] + wv.height.toFloat(),
                )
            ) {
                if (hovering.element) {
                    hovering.element = false
                    try { wv.evaluateJavascript(PageAssist.dragLeaveJs(), null) } catch (_: Throwable) { }
                }
            } else {
                // The WebView's window origin and scale are passed so the point is mapped into its
                // own coordinate space.
                val (cx, cy) = FileDrop.toCss(
                    ax, ay,
                    wLoc[0].toFloat(), wLoc[1].toFloat(),
                    scale,
                )
                // The flag is set before the call, so a later leave is still sent even if this
                // call throws.
                hovering.element = true
                try {
                    wv.evaluateJavascript(PageAssist.dragHoverJs(cx, cy, d.items.size), null)
                } catch (_: Throwable) {
                }
            }
        }
    }
}
