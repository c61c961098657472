/*
 * Draws one history entry, picked by index, as a rounded and padded column with the address on top
 * and the provider and time below. A long press makes that mailbox the current one in the shared
 * TempMailUi state and closes the history list. A tap copies the address to the clipboard. Both
 * gestures report through ui.toastFn only when it is set.
 */
package com.norletia.pro.tempmail

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.ui.theme.Frost
import java.text.SimpleDateFormat
import java.util.Date

private class HistoryItemContent(
    private val items: List<TempMailUi.Hist>,
    private val ui: TempMailUi,
    private val clip: ClipboardManager,
    private val format: SimpleDateFormat
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must lie within items, or this lookup throws.
        val h = items[index]
        // pointerInput is keyed on the address, so the gesture detector restarts whenever this
        // slot shows a different mailbox and never acts on a stale entry.
        Column(
            Modifier
                .fillMaxWidth()
                .clip(
                    RoundedCornerShape(
                        10.dp
                    )
                )
                .pointerInput(h.box.address) {
                    // Long press opens the mailbox, a tap copies its address
                    detectTapGestures(onLongPress = {
                        if (ui.box?.address != h.box.address) {
                            // The message list and the open message are cleared before box
                            // changes, so the old mailbox's mail does not appear under the new
                            // address; reopening the current address resets nothing and only
                            // closes the list.
                            ui.mails = emptyList()
                            ui.reading = null
                            ui.box = h.box
                        }
                        ui.showHist = false
                        ui.toastFn?.invoke("Opened ${h.box.address}")
                    }, onTap = {
                        clip.setText(AnnotatedString(h.box.address))
                        ui.toastFn?.invoke("Copied ${h.box.address}")
                    })
                }
                .padding(8.dp),
            Arrangement.Top,
            Alignment.Start
        ) {
            // Long addresses are cut to one line and end with an ellipsis.
            Text(
                h.box.address,
                fontSize = 13.sp,
                color = Frost.popInk,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // A time of zero or less counts as unknown, so at = 0 shows "provider · earlier",
            // while a positive epoch-millisecond value is formatted with the supplied format.
            Text(
                "${h.box.provider} · ${if (h.at > 0) format.format(Date(h.at)) else "earlier"}",
                fontSize = 11.sp,
                color = Color(0xFF78909C),
                maxLines = 1
            )
        }
    }
}
