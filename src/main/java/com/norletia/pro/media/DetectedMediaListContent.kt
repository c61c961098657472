/*
 * Builds the rows of a lazy list of detected media. Invoked with a LazyListScope, it adds one item
 * per DetectedMedia, keyed by IndexedMediaKey. For each item it derives a display name and a
 * format label from the item and its index. Tapping the row goes to SelectMediaForDownload, and
 * the two icon buttons go to ShowMediaInfo and PlayMediaFile, all with these derived values. Under
 * each row it looks up the active tab's URL in the shared UI state, then renders MediaPanelActions
 * and a divider.
 */
package com.norletia.pro.media

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.onDownloadEnqueued
import com.norletia.pro.browser.openMediaSheet
import com.norletia.pro.browser.selectMediaForDownload

@Suppress("CyclomaticComplexMethod", "FunctionNaming", "LongMethod", "MaxLineLength")
private class DetectedMediaListContent(
    private val items: List<DetectedMedia>,
    private val vm: BrowserViewModel,
    private val ctx: Context,
    private val stateDelegate: State<BrowserUiState>,
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.itemsIndexed(
            items,
            key = IndexedMediaKey,
        ) { index, media ->
            val baseName =
                media.displayTitle
                    .substringBeforeLast('.')
                    .ifBlank { "downloadfile" }
            // Generic titles or overly long guessed names fall back to a numbered generic name
            val name = if (baseName.equals("downloadfile", ignoreCase = true) || media.guessName().length > 48) {
                // Only the first item keeps the bare name, so a generic title at index 2 becomes
                // "downloadfile (3)" and at index 0 stays "downloadfile".
                if (index == 0) "downloadfile" else "downloadfile (${index + 1})"
            } else {
                // The title has its last extension removed, so "clip.final.mp4" gives
                // "clip.final", and a blank result becomes "downloadfile". The name is then cut to
                // at most 40 characters.
                baseName.take(40)
            }
            // A known format is shown uppercased, so "webm" becomes "WEBM". For "unknown", a URL
            // containing ".m3u8" in any case gives "M3U8", and anything else gives "MP4".
            val fmtLabel = media.format.takeIf { it != "unknown" }?.uppercase()
                ?: if (media.url.contains(".m3u8", ignoreCase = true)) "M3U8" else "MP4"

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { SelectMediaForDownload(vm, media).invoke() }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("${index + 1}", fontSize = 14.sp, color = Color(0xFF888888), modifier = Modifier.width(28.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(name, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = Color(0xFF222222), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(fmtLabel, fontSize = 12.sp, color = Color.Gray)
                }
                IconButton(onClick = { ShowMediaInfo(media, vm, name, fmtLabel).invoke() }) {
                    Icon(Icons.Default.ContentCopy, contentDescription = null, tint = Color.Gray, modifier = Modifier.size(20.dp))
                }
                // The download button also gets the full item list and the state holder, not just
                // this item.
                IconButton(onClick = { PlayMediaFile(vm, ctx, media, name, fmtLabel, items, stateDelegate).invoke() }) {
                    Icon(Icons.Default.FileDownload, contentDescription = null, tint = Color.Gray, modifier = Modifier.size(20.dp))
                }
            }
            // This is null when no tab's id matches activeTabId. MediaPanelActions then gets no
            // page URL.
            val activePageUrl = stateDelegate.value.tabs.firstOrNull { it.id == stateDelegate.value.activeTabId }?.url
            MediaPanelActions(media, name, activePageUrl, vm)
            HorizontalDivider(color = Color(0xFFF0F0F0))
        }
    }
}
