/*
 * Renders the playback queue as lazy-list rows, one per track, each with a drag handle, title and
 * artist, and a remove button for every row but the current one. Each row is keyed by its track
 * plus how many earlier rows share its URI, so duplicate tracks keep distinct keys as they move.
 * Vertical drags on the handle become whole-row moves through MusicEngine.moveInQueue, with rowPx
 * as the pixel height of one row.
 */
package com.norletia.pro.music

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.ui.glass.Icon

/** Queue rows for [QueueSheet]; the drag handle reorders tracks via [reorderQueueTrack]. */
internal class QueueSheetListContent(
    private val st: MusicEngine.State,
    private val rowPx: Float,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        with(lazyColumn) {
            // The queue is read once, so the item count, keys and row bodies all index into the
            // same list.
            val queue = st.queue
            // Key example: for queue [A, B, A], index 0 counts no earlier A and index 2 counts
            // one, so the two A rows get different keys built from 0 and 1.
            items(
                queue.size,
                IndexedTrackKey({ i: Int, t: Track -> QueueSheetKey(queue.take(i).count { it.uri == t.uri }, t) }, queue),
                IndexedTrackNoContentType(queue),
            ) { i ->
                val t = queue[i]
                // Drag distance in pixels not yet turned into moves; it is remembered under the
                // row's key, so it stays with the track when the row moves.
                var dragAcc by remember { mutableStateOf(0f) }
                val row by rememberUpdatedState(i)
                // The row of the current track (i == st.index) gets a tinted background, and
                // tapping a row runs QueueSheetJump built with its index.
                Row(
                    Modifier.fillMaxWidth().height(60.dp)
                        .background(if (i == st.index) Color(0xFFEFF4FF) else Color.White)
                        .clickable(onClick = QueueSheetJump(i))
                        .padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The gesture is keyed on the queue size only, so a drag goes on across moves and
                    // reads the row's current index; a removal restarts the detector.
                    Icon(
                        Icons.Default.DragHandle,
                        "Reorder",
                        Modifier
                            .size(40.dp)
                            .padding(8.dp)
                            .testTag("queue_drag_$i")
                            .pointerInput(
                                st.queue.size,
                            ) {
                                // Leftover distance is cleared when a drag ends or is cancelled,
                                // so a partial row from one drag is not added to the next.
                                detectDragGestures(
                                    onDragEnd = { dragAcc = 0f },
                                    onDragCancel = { dragAcc = 0f },
                                ) { change, amount ->
                                    change.consume()
                                    // The change is consumed so other handlers, such as the list's
                                    // scrolling, skip this movement; downward drags add positive y
                                    // and upward drags add negative y.
                                    dragAcc += amount.y
                                    // Each full row height dragged moves the track one position.
                                    val steps = if (rowPx > 0f) (dragAcc / rowPx).toInt() else 0
                                    // Example with rowPx 150: dragAcc -320 gives steps -2, since
                                    // toInt truncates toward zero, so the track moves from row to
                                    // row - 2 and dragAcc keeps -20.
                                    if (steps != 0) {
                                        MusicEngine.moveInQueue(row, row + steps)
                                        // Only the distance of the rows actually moved is removed,
                                        // so the remainder carries on within the same gesture.
                                        dragAcc -= steps * rowPx
                                    }
                                }
                            },
                        tint = Muted,
                    )
                    Column(Modifier.weight(1f)) {
                        Text(
                            t.title,
                            color = Ink,
                            fontWeight = if (i == st.index) FontWeight.Bold else FontWeight.Normal,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            t.artist,
                            color = Muted,
                            fontSize = 12.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // The current track has no remove button, so only other rows can be removed
                    // from here.
                    if (i != st.index) {
                        IconButton(onClick = QueueSheetRemove(i)) {
                            queueRemoveIcon()
                        }
                    }
                }
            }
        }
    }
}

/**
 * Close icon for the remove button, tinted Muted, with "Remove" as its content description.
 */
@androidx.compose.runtime.Composable
private fun queueRemoveIcon() =
    androidx.compose.material3.Icon(androidx.compose.material.icons.Icons.Default.Close, "Remove", tint = Muted)
