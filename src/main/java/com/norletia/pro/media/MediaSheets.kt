package com.norletia.pro.media

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material.icons.filled.PictureInPictureAlt
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.onDownloadEnqueued
import com.norletia.pro.browser.openMediaSheet
import com.norletia.pro.browser.registerDownload
import com.norletia.pro.browser.selectMediaForDownload
import com.norletia.pro.nextgen.NextGen
import com.norletia.pro.ui.glass.Icon
import com.norletia.pro.ui.overlay.ModalBottomSheet
import com.norletia.pro.ui.theme.Frost
import java.util.Locale
import kotlin.text.Regex

private val VioletFab = Color(0xFF7E57C2)
private val VioletFabDark = Color(0xFF5E35B1)

/** Sheet listing detected media without ads or DRM, direct files ranked before HLS streams. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DetectedMediaSheet(vm: BrowserViewModel) {
    val s by vm.state.collectAsState()
    // Returning before the sheet state is remembered means each reopening starts with a fresh,
    // fully expanded sheet.
    if (!s.showMediaSheet) return
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val ctx = LocalContext.current

    // Drops any entry whose URL, suggested name or label contains one of the ad markers below, and
    // any DRM-protected entry. Matching is on one lowercased string, so "/Ads/" in a URL is caught
    // as "/ads/".
    val list = s.detectedMedia
        .filter { med ->
            val u = "${med.url} ${med.suggestedName} ${med.label}".lowercase(Locale.ROOT)
            val noise = listOf(
                "doubleclick", "googlesyndication", "/ads/", "advert", "vast.", "pagead",
                "preroll", "midroll", "postroll", "adnxs", "moatads", "taboola", "outbrain",
            )
            noise.none { u.contains(it) } && !med.protectedDrm
        }
        .sortedByDescending {
            when (it.format.lowercase(Locale.ROOT)) {
                "hls", "m3u8" -> 2
                "mp4", "mkv", "webm" -> 3
                else -> 1
            }
        }

    ModalBottomSheet(
        onDismissRequest = { vm.openMediaSheet(false) },
        sheetState = sheetState,
        containerColor = Frost.panel(),
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        dragHandle = { BottomSheetDefaults.DragHandle() },
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(bottom = 28.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Default.Download,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = Color(0xFF333333),
                )
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        "MEDIA DETECTED",
                        color = Color(0xFF111111),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.5.sp,
                    )
                    Text(
                        if (list.size == 1) "1 media file detected" else "${list.size} media files detected",
                        color = Color.Gray,
                        fontSize = 12.sp,
                    )
                }
            }
            HorizontalDivider(color = Color(0xFFE8E8E8))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // Opens the top-ranked entry, which is the first one after filtering and
                        // sorting. When nothing survives the filter, the tap does nothing and the
                        // sheet stays open.
                        val first = list.firstOrNull() ?: return@clickable
                        vm.openMediaSheet(false)
                        vm.openUrlInNewTab(first.url)
                    }
                    .padding(horizontal = 20.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Default.Fullscreen,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = Color(0xFF333333),
                )
                Spacer(Modifier.width(12.dp))
                Text(
                    "Full screen",
                    color = Color(0xFF222222),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            HorizontalDivider(color = Color(0xFFE8E8E8))

            if (list.isEmpty()) {
                Text(
                    "No media detected on this page yet. Play a video or wait for streams to load.",
                    modifier = Modifier.padding(20.dp),
                    color = Color.Gray,
                    fontSize = 13.sp,
                )
            } else {
                // Caps the list at 400dp so that longer lists scroll inside the sheet instead of
                // growing it.
                LazyColumn(modifier = Modifier.heightIn(max = 400.dp)) {
                    items(list) { med ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { vm.selectMediaForDownload(med) }
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                Icons.Default.PlayArrow,
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                                tint = Color(0xFF333333),
                            )
                            Spacer(Modifier.width(12.dp))
                            Text(
                                med.displayTitle,
                                modifier = Modifier.weight(1f),
                                fontSize = 14.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        // Each lazy item holds both the title row and its action panel, so the two
                        // always scroll together.
                        MediaPanelActions(med, med.displayTitle, s.tab.url, vm)
                    }
                }
            }
        }
    }
}

/** Sheet for naming and downloading the selected media. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DownloadFileSheet(vm: BrowserViewModel) {
    val s by vm.state.collectAsState()
    // No sheet is shown while nothing is selected. Dismissing the sheet clears the selection,
    // which hides it again.
    val d = s.downloadTarget ?: return
    val ctx = LocalContext.current
    // Keyed on the URL, so the edited name survives recomposition but resets whenever a different
    // file is selected. A title without any dot gets the format as its extension: "Clip" with
    // format "webm" becomes "Clip.webm", and "Clip" with "unknown" becomes "Clip.mp4". A title
    // such as "v1.2 trailer" is kept as is, because it already contains a dot.
    var name by remember(d.url) {
        mutableStateOf(
            d.displayTitle.let { t ->
                if (t.contains('.')) t else "$t.${d.format.takeIf { it != "unknown" } ?: "mp4"}"
            },
        )
    }
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = { vm.selectMediaForDownload(null) },
        sheetState = sheetState,
        containerColor = Frost.panel(),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 8.dp)
                .padding(bottom = 28.dp),
        ) {
            Text("Download file", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(16.dp))
            Text("Name", color = Color.Gray, fontSize = 12.sp)
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onAny = { defaultKeyboardAction(ImeAction.Done) }),
                singleLine = true,
            )
            Spacer(Modifier.height(12.dp))
            Text("Download to", color = Color.Gray, fontSize = 12.sp)
            // Display only: the field is disabled, its input is ignored, and the download call
            // never reads this value.
            OutlinedTextField(
                value = "Device/Download",
                onValueChange = {},
                modifier = Modifier.fillMaxWidth(),
                enabled = false,
                singleLine = true,
            )
            Spacer(Modifier.height(20.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // A blank or whitespace-only name falls back to MediaActions.suggestedName. The
                // chosen name replaces both suggestedName and title on the copy handed to the
                // download. The selection is cleared afterwards, which closes the sheet.
                Button(
                    onClick = {
                        val n = name.trim().ifBlank { MediaActions.suggestedName(d) }
                        MediaActions.download(
                            ctx,
                            d.copy(suggestedName = n),
                            !NextGen.wifiOnlyDownloads,
                            { vm.toast(it) },
                        ) { vm.registerDownload(it) }
                        vm.selectMediaForDownload(null)
                    },
                    modifier = Modifier.weight(1f).height(48.dp),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF5C6BC0)),
                ) { Text("Save") }
                // Runs the same steps as Save.
                Button(
                    onClick = {
                        val n = name.trim().ifBlank { MediaActions.suggestedName(d) }
                        MediaActions.download(
                            ctx,
                            d.copy(suggestedName = n),
                            !NextGen.wifiOnlyDownloads,
                            { vm.toast(it) },
                        ) { vm.registerDownload(it) }
                        vm.selectMediaForDownload(null)
                    },
                    modifier = Modifier.weight(1f).height(48.dp),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = VioletFab),
                ) { Text("Download") }
            }
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MediaDetectFab(
    count: Int,
    onOpenDownloadSheet: () -> Unit,
    onPip: () -> Unit,
    onFullscreen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Shows nothing for zero or negative counts. Because this return comes before remember, the
    // expanded flag is discarded when the count drops to zero and starts collapsed when media
    // appears again.
    if (count <= 0) return
    var expanded by remember { mutableStateOf(false) }
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The quick actions come first in the Row, so they appear to the left of the round button.
        if (expanded) {
            Row(
                modifier = Modifier
                    .shadow(6.dp, RoundedCornerShape(22.dp))
                    .clip(RoundedCornerShape(22.dp))
                    .background(Color.White)
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                IconButton(onClick = onPip, modifier = Modifier.size(36.dp)) {
                    Icon(
                        Icons.Default.PictureInPictureAlt,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = Color(0xFF0096C7),
                    )
                }
                IconButton(onClick = onFullscreen, modifier = Modifier.size(36.dp)) {
                    Icon(
                        Icons.Default.OpenInFull,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = Color(0xFF0096C7),
                    )
                }
                IconButton(onClick = onOpenDownloadSheet, modifier = Modifier.size(36.dp)) {
                    Icon(
                        Icons.Default.Download,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = Color(0xFF0096C7),
                    )
                }
            }
        }
        // Tap opens the download sheet, long press toggles the quick actions
        Box(
            modifier = Modifier
                .shadow(8.dp, CircleShape)
                .size(52.dp)
                .clip(CircleShape)
                .background(Color(0xFFB39DDB))
                .combinedClickable(
                    onLongClick = { expanded = !expanded },
                    onClick = { onOpenDownloadSheet() },
                ),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier
                    .size(26.dp)
                    .border(2.dp, Color.White, RoundedCornerShape(3.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Default.PlayArrow,
                    contentDescription = "Videos ($count)",
                    modifier = Modifier.size(18.dp),
                    tint = Color.White,
                )
            }
            if (count > 0) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = (-2).dp, y = 2.dp)
                        .size(16.dp)
                        .clip(CircleShape)
                        .background(Color(0xFF7E57C2)),
                    contentAlignment = Alignment.Center,
                ) {
                    // The badge is capped at two characters: 7 shows "7", while 10 or more shows
                    // "9+".
                    Text(
                        if (count > 9) "9+" else "$count",
                        color = Color.White,
                        fontSize = 8.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

@Composable
internal fun MediaPanelActions(media: DetectedMedia, label: String, pageUrl: String?, vm: BrowserViewModel) {
    val ctx = LocalContext.current
    // The 44dp start inset lines the panel up with the title text above it: 12dp row padding +
    // 20dp icon + 12dp spacer.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 44.dp, end = 12.dp, bottom = 10.dp),
    ) {
        Text(
            media.url,
            color = Color(0xFF5A6270),
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(top = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            MediaChip("Copy") {
                MediaActions.copy(ctx, media.url)
                vm.toast("Media URL copied")
            }
            MediaChip("Open") {
                vm.openMediaSheet(false)
                vm.openUrlInNewTab(media.url)
            }
            MediaChip("Share") { MediaActions.share(ctx, media.url, label) }
            // An "unknown" format is passed as an empty string, so the MIME type is resolved from
            // the URL and the hint alone. The media sheet is closed before the cast panel opens.
            MediaChip("Cast") {
                NextGen.castTarget =
                    NextGen.CastTarget(
                        media.url,
                        label,
                        MediaActions.mimeFor(
                            media.url,
                            media.format.takeIf { it != "unknown" } ?: "",
                            media.mimeHint,
                        ),
                    )
                vm.openMediaSheet(false)
                NextGen.open(NextGen.Panel.CAST)
            }
        }
    }
}

@Composable
private fun MediaChip(text: String, onClick: () -> Unit) {
    Text(
        text,
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0xFFE8EAF6))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        color = Color(0xFF3949AB),
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Keeps only entries that are neither DRM-protected nor hinted as audio or image. The index passed
 * to the label is the position in this filtered list, not in the input list.
 */
fun mediaQualitySources(items: List<DetectedMedia>): List<com.norletia.pro.media.PlayerQuality.Source> =
    items
        .filter { !it.protectedDrm && !it.mimeHint.startsWith("audio") && !it.mimeHint.startsWith("image") }
        .mapIndexed { index, med ->
            val height = Regex("(\\d{3,4})p").find("${med.quality} ${med.label}")?.groupValues?.get(1)?.toIntOrNull() ?: 0
            // The checks ignore case, and HLS is tested first. A format containing "m3u8" or equal
            // to "hls" is "hls", one containing "mpd" or equal to "dash" is "dash", and everything
            // else is "direct".
            val protocol = when {
                med.format.contains("m3u8", true) || med.format.equals("hls", true) -> "hls"
                med.format.contains("mpd", true) || med.format.equals("dash", true) -> "dash"
                else -> "direct"
            }
            com.norletia.pro.media.PlayerQuality.Source(
                label = com.norletia.pro.media.PlayerQuality.label(
                    med.quality.takeIf { it != "unknown" } ?: med.label,
                    height,
                    protocol,
                    index,
                ),
                url = med.url,
                heightPx = height,
                kind = protocol,
            )
        }
