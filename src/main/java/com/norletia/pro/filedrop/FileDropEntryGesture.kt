/*
 * Runs one entry card's pointer gesture and publishes any drag through the shared FileDrop.drag
 * value. A long press starts the drag in place, and a sideways move past slop starts it early. A
 * vertical move past slop or a lift first abandons it. While dragging, each move updates the drag
 * point, and a release outside the window rect drops the items.
 */
package com.norletia.pro.filedrop

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.abs

// Entry card: a long press, or a sideways move past the touch slop before the
// long-press timeout, starts dragging; releasing outside the window rect hands
// the dragged items to drop.
internal suspend fun AwaitPointerEventScope.fileDropEntryGesture(
    i: FileDrop.Item, at: MutableState<Offset>, origin: MutableState<Offset>,
    grp: State<() -> List<FileDrop.Item>>, w: State<() -> Rect>,
    drop: State<(List<FileDrop.Item>, Float, Float) -> Unit>
) {
    val down = awaitFirstDown(requireUnconsumed = false); val st = viewConfiguration.touchSlop
    var started = false; var total = Offset.Zero
    fun begin(p: Offset) { started = true; at.value = p; FileDrop.drag = FileDrop.Drag(i, origin.value.x + p.x, origin.value.y + p.y, grp.value.invoke()) }
    // Yields null only on timeout, when the finger stayed down without passing slop. False means
    // abandoned, and true means begin already ran.
    val drag = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) { while (true) { val ev = awaitPointerEvent(); val ch = ev.changes.firstOrNull { it.id == down.id } ?: return@withTimeoutOrNull false; if (!ch.pressed) return@withTimeoutOrNull false; total += ch.position - ch.previousPosition; if (FileDrop.startsSideways(total.x, total.y, st)) { ch.consume(); begin(ch.position); return@withTimeoutOrNull true }; if (abs(total.y) > st) return@withTimeoutOrNull false } }
    if (drag == null) begin(down.position)
    if (!started) return
    // Losing the pointer clears the drag without dropping. A release drops only when the final
    // point lies outside the window rect.
    while (true) { val ev = awaitPointerEvent(); val ch = ev.changes.firstOrNull { it.id == down.id } ?: run { FileDrop.drag = null; return }; if (!ch.pressed) { ch.consume(); val done = FileDrop.drag; FileDrop.drag = null; if (done != null && !w.value.invoke().contains(Offset(done.x, done.y))) drop.value.invoke(done.items, done.x, done.y); return }; at.value += ch.position - ch.previousPosition; ch.consume(); FileDrop.drag = FileDrop.drag?.copy(x = origin.value.x + at.value.x, y = origin.value.y + at.value.y) }
}
