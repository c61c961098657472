/*
 * Draws one download entry as a list row: a thumbnail or type icon, a clickable column with the
 * title and a status line, and an overflow menu, followed by a divider. The screen builds one
 * instance with the entry list and its shared state holders, then calls it with each row index.
 * `singleLine` and `showDetail` shape the text column. `itemMenu` holds the id of the entry whose
 * menu is open, so one shared value decides which row, if any, shows its menu.
 */
package com.norletia.pro.settings

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.downloads.NorletiaDownloads
import com.norletia.pro.downloads.DlThumb
import com.norletia.pro.media.MediaDownloadHelper
import com.norletia.pro.ui.SolidDropdownMenu
import com.norletia.pro.ui.theme.Frost

/** One row in the Downloads `LazyColumn`, rendered for `items[i]`.
 *  Carries every value + state container the row references. */
internal class DownloadsScreenItem(
    private val items: List<MediaDownloadHelper.DmEntry>,
    private val thumbSz: Dp,
    private val ctx: Context,
    private val vm: BrowserViewModel,
    private val onClose: () -> Unit,
    private val singleLine: MutableState<Boolean>,
    private val showDetail: MutableState<Boolean>,
    private val itemMenu: MutableState<Long?>,
    private val tick: MutableIntState,
    private val confirmDm: MutableState<MediaDownloadHelper.DmEntry?>,
    private val renameId: MutableState<Long?>,
    private val renameText: MutableState<String>,
) {
    /**
     * `scope` is ignored; `i` must be a valid index into `items`, or the lookup below throws.
     */
    @Suppress("LongMethod")
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: LazyItemScope,
        i: Int,
    ) {
        val it = items[i]
        Row(
            Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Picks the fallback icon from `mimeHint`; any other value, including null, gets the
            // generic file icon, e.g. "audio" gives AudioFile and "zip" gives InsertDriveFile.
            val ph =
                when (it.mimeHint) {
                    "pdf" -> Icons.Default.PictureAsPdf
                    "image" -> Icons.Default.Image
                    "audio" -> Icons.Default.AudioFile
                    "video" -> Icons.Default.PlayArrow
                    else -> Icons.Default.InsertDriveFile
                }
            // Thumbnail, falling back to the type icon above.
            DlThumb(
                uri = it.localUri,
                mime = it.mediaType,
                name = it.title,
                fallback = ph,
                modifier = Modifier.size(thumbSz),
            )
            Spacer(Modifier.width(10.dp))
            // `weight(1f)` gives this column all the width left after the fixed thumbnail, spacer
            // and menu button, so long titles ellipsize instead of pushing the button off the row.
            Column(
                modifier =
                    Modifier
                        .weight(1f)
                        .clickable(onClick = downloadEntryClick(it, ctx, vm, onClose)),
                verticalArrangement = Arrangement.Top,
            ) {
                // Filename clamped to one or two lines by the
                // `singleLine` toggle.
                val maxLines = if (singleLine.value) 1 else 2
                Text(
                    text = it.title,
                    color = Frost.popInk,
                    fontWeight = FontWeight.Medium,
                    maxLines = maxLines,
                    overflow = TextOverflow.Ellipsis,
                )
                // With details hidden, only the title shows and the progress, failure and size
                // lines are skipped.
                if (showDetail.value) {
                    val progress = it.progress
                    // The progress value picks one of three lines: 0.5 shows a bar, -1 shows
                    // "Failed", and 1.0 shows the completed line. So does 0.9995, because it is
                    // above 0.999. NaN fails both range tests and also lands in the completed
                    // branch.
                    if (progress in 0f..0.999f) {
                        // In-flight row: a tinted progress bar plus a
                        // status / size line. `remember` keyed on the
                        // entry so we don't re-allocate the lambda
                        // across recompositions.
                        val fraction = remember(it) { entryProgressFn(it) }
                        // The fraction is passed as a function, so the bar reads the current value
                        // each time it draws rather than taking a fixed number.
                        LinearProgressIndicator(
                            progress = fraction,
                            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                            color = Color(0xFF7E57C2),
                        )
                        // `statusLabel` and `sizeLabel` are shown as the entry supplies them,
                        // joined by a middle dot.
                        Text(
                            text = "${it.statusLabel} · ${it.sizeLabel}",
                            color = Frost.popInk,
                            fontSize = 11.sp,
                        )
                    } else if (it.progress < 0f) {
                        // Failed rows show when the entry was last modified, in red, in place of a
                        // size.
                        Text(
                            text = "Failed · ${NorletiaDownloads.stamp(it.lastModifiedMs)}",
                            color = Color.Red,
                            fontSize = 11.sp,
                        )
                    } else {
                        // Completed rows show the last-modified stamp, two spaces, then the size.
                        Text(
                            text =
                                "${NorletiaDownloads.stamp(it.lastModifiedMs)}  " +
                                    it.sizeLabel,
                            color = Frost.popInk,
                            fontSize = 11.sp,
                        )
                    }
                }
            }
            // `TopStart` anchors the dropdown to the button's corner rather than centring it in
            // the box.
            Box(contentAlignment = Alignment.TopStart) {
                // `remember`s so we don't allocate a fresh lambda every
                // recomposition — IconButton's `onClick` would otherwise
                // be seen as changed on every parent recomp.
                val onMenuClick = remember(it) { openItemMenu(it, itemMenu) }
                IconButton(onClick = onMenuClick) {
                    Icon(Icons.Default.MoreVert, contentDescription = null, tint = Frost.popInk)
                }
                // Expanded only while `itemMenu` equals this entry's id. Because every row shares
                // that one value, opening another row's menu closes this one. The dismiss handler
                // is remembered without a key since it captures only `itemMenu`.
                SolidDropdownMenu(
                    expanded = itemMenu.value == it.id,
                    onDismissRequest = remember { dismissItemMenu(itemMenu) },
                ) {
                    // `downloadsScreenDropdownContent` returns a function. It is applied to the
                    // menu's own receiver `this` so its items are laid out inside this dropdown.
                    // It gets the same shared state holders the row was built with.
                    downloadsScreenDropdownContent(
                        d = it,
                        ctx = ctx,
                        vm = vm,
                        onClose = onClose,
                        itemMenu = itemMenu,
                        tick = tick,
                        confirmDm = confirmDm,
                        renameId = renameId,
                        renameText = renameText,
                    )(this)
                }
            }
        }
        // Drawn after the Row, outside it, so each entry ends with a half-transparent separator
        // the full width of the item.
        HorizontalDivider(color = Frost.popInk.copy(alpha = 0.45f))
    }
}
