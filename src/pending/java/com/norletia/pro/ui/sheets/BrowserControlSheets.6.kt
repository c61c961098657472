package com.norletia.pro.ui.sheets

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.MediaPolicy
import com.norletia.pro.media.MainVideoInfo
import com.norletia.pro.media.MainVideoParser
import com.norletia.pro.ui.overlay.ModalBottomSheet
import com.norletia.pro.ui.theme.Glass
import java.net.URI
import java.util.Locale


@OptIn(ExperimentalMaterial3Api::class)

/** Video action chooser. Shows the detected video of the current page and offers play, link and
 *  save actions; download options are hidden when the site/media policy restricts them. */
@Composable
fun VideoActionsSheet(
    state: BrowserUiState,
    vm: BrowserViewModel,
) {
    // Returning before any remember call drops the sheet state while hidden, so each opening
    // starts with a fresh, fully expanded sheet.
    if (!state.showVideoActions) return
    val mv = state.mainVideo
    val context = LocalContext.current
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val gc = Glass.container
    val gi = Glass.ink
    ModalBottomSheet(
        onDismissRequest = { vm.openVideoActions(false) },
        sheetState = sheetState,
        containerColor = gc,
        contentColor = gi,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 16.dp)
                .navigationBarsPadding(),
        ) {
            if (mv == null) {
                Text("No video found on this page.", color = Ink, modifier = Modifier.padding(16.dp))
            } else {
                // A blank video title falls back to the active tab's title, then to an empty
                // string before sanitizing.
                val rawTitle = mv.title.ifBlank { state.tabs.firstOrNull { it.id == state.activeTabId }?.title ?: "" }
                val title = MainVideoParser.sanitizeTitle(rawTitle, "video")
                // Counts detected media URLs plus the playable URL, without duplicates, and never
                // below 1 because a main video exists here. For example, detected [a, b] with
                // playable a gives 2; nothing detected and no playable URL still gives 1.
                val directCount = (state.detectedMedia.map { it.url } + listOfNotNull(mv.playable?.url))
                    .distinct()
                    .size
                    .coerceAtLeast(1)
                Text(
                    "MEDIA DETECTED",
                    color = Accent,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.5.sp,
                )
                Text(
                    if (directCount == 1) "1 media file detected" else "$directCount media files detected",
                    color = InkMuted,
                    fontSize = 11.sp,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    title,
                    color = Ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The parts are joined with " · ", for example "720p · <duration> · example.com".
                // Parts whose values are zero or absent are skipped.
                val meta = buildList {
                    if (mv.videoHeight > 0) add("${mv.videoHeight}p")
                    if (mv.durationSec > 0) add(formatDuration(mv.durationSec))
                    runCatching { URI(mv.pageUrl).host }.getOrNull()?.let { add(it.removePrefix("www.")) }
                }.joinToString(" · ")
                // When nothing is known the meta line is omitted rather than shown empty.
                if (meta.isNotBlank()) Text(meta, color = InkMuted, fontSize = 12.sp)
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each play action closes the sheet after handing off the video.
                    Button(onClick = { vm.playVideoHere(context, mv, title); vm.openVideoActions(false) }) { Text("Play") }
                    OutlinedButton(onClick = {
                        vm.playVideoExternally(context, mv, title)
                        vm.openVideoActions(false)
                    }) { Text("Open in player") }
                }
                // Prefers the playable URL, then the first downloadable one. An empty result hides
                // the link and its chips.
                val singleUrl = mv.playable?.url ?: mv.downloadable.firstOrNull()?.url ?: ""
                if (singleUrl.isNotBlank()) {
                    Spacer(Modifier.height(10.dp))
                    Text(singleUrl, color = InkMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState())
                            .padding(top = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // If the clipboard service is unavailable, nothing is copied, but the
                        // toast still appears.
                        AssistChip(onClick = {
                            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? android.content.ClipboardManager
                            cm?.setPrimaryClip(android.content.ClipData.newPlainText("video url", singleUrl))
                            vm.toast("Link copied")
                        }, label = { Text("Copy link") })
                        AssistChip(onClick = {
                            vm.share("Video", singleUrl)
                        }, label = { Text("Share") })
                        AssistChip(onClick = {
                            // Hand the media URL to an external app, with the video title as chooser title.
                            val view = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(singleUrl), "video/*")
                            context.startActivity(Intent.createChooser(view, title))
                        }, label = { Text("Open") })
                        // Save stores a media shortcut and also toggles the page's saved entry
                        // with the same URL and title.
                        AssistChip(onClick = {
                            vm.saveMediaShortcut(singleUrl, title); vm.toggleSave(mv.pageUrl, title, singleUrl)
                        }, label = { Text("Save") })
                    }
                }
                // The restriction check takes both the page URL and the playable URL, which may be
                // null. The download section is shown only when neither is restricted.
                val badgePolicy = MediaPolicy.isDownloadRestricted(mv.pageUrl, *arrayOf(mv.playable?.url))
                if (!badgePolicy) {
                    Spacer(Modifier.height(14.dp))
                    Text("Download", color = Ink, fontWeight = FontWeight.SemiBold)
                    VideoDownloadOptions(context, mv, title, vm)
                } else {
                    // Policy-restricted: no download UI; point to Music Pro instead.
                    Text(
                        String.format(
                            Locale.US,
                            "Downloading isn't offered on %s (protected / not allowed). Use ♫ Music Pro for its sound.",
                            MediaPolicy.siteName(mv.pageUrl),
                        ),
                        color = InkMuted,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(top = 12.dp),
                    )
                }
            }
        }
    }
}
