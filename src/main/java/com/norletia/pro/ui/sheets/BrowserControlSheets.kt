/*
 * Draws the browser's overlay UI: a load-error recovery screen, brightness and text-size sheets,
 * the block-area toolbar, a floating main-video button, the video actions sheet with its download
 * list, a site permission dialog and an image action menu. Each composable reads one
 * BrowserUiState snapshot and returns early when the flag or nullable field it depends on says it
 * is hidden. User actions go back through BrowserViewModel calls, and most actions that finish a
 * task also close their sheet. Download choices start from MainVideoInfo.downloadable and pass
 * through resolveOptions, which may fetch manifests and HEAD sizes over HttpURLConnection. For
 * that reason VideoDownloadOptions runs it on Dispatchers.IO and keeps the result in remembered
 * state for each video.
 */
package com.norletia.pro.ui.sheets

import com.norletia.pro.media.VideoButtonColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.material3.DropdownMenu
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.data.model.BrowserTab
import com.norletia.pro.net.SecureDns
import com.norletia.pro.nextgen.FriendlyErrors
import com.norletia.pro.nextgen.NetworkMonitor
import com.norletia.pro.ui.glass.Icon
import com.norletia.pro.ui.overlay.AlertDialog
import com.norletia.pro.ui.theme.Glass
import com.norletia.pro.ui.theme.DarkInk
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material.icons.filled.BrightnessHigh
import androidx.compose.material.icons.filled.BrightnessLow
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.rememberModalBottomSheetState
import com.norletia.pro.ui.overlay.ModalBottomSheet
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import kotlin.math.roundToInt
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.clip
import com.norletia.pro.downloads.NorletiaDownloads
import com.norletia.pro.downloads.DownloadPrompt
import com.norletia.pro.downloads.RequestHeaders
import com.norletia.pro.media.Dash
import com.norletia.pro.media.MainVideoInfo
import com.norletia.pro.media.MainVideoParser
import com.norletia.pro.media.VideoSource
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import com.norletia.pro.browser.openBrightnessSheet
import com.norletia.pro.browser.openTextSizeSheet
import com.norletia.pro.browser.proceedAnyway
import com.norletia.pro.browser.resetBlockAreaForSite
import com.norletia.pro.browser.setTextZoom
import com.norletia.pro.browser.setWindowBrightness
import com.norletia.pro.browser.toggleBlockArea
import com.norletia.pro.browser.undoLastBlockArea
import com.norletia.pro.browser.answerSitePermission
import com.norletia.pro.browser.playVideoExternally
import com.norletia.pro.browser.share
import com.norletia.pro.browser.saveMediaShortcut
import com.norletia.pro.browser.toggleSave
import com.norletia.pro.browser.imageOpenInNewTab
import com.norletia.pro.browser.imageCopy
import com.norletia.pro.browser.imageDownload
import com.norletia.pro.browser.imageShare
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AssistChip
import androidx.compose.ui.text.style.TextOverflow
import com.norletia.pro.browser.MediaPolicy
import java.net.URI
import java.util.Locale
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.rememberCoroutineScope
import com.norletia.pro.R
import com.norletia.pro.downloads.DownloadBlue
import com.norletia.pro.media.QuickDownload
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.clickable
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import com.norletia.pro.browser.ImageMenuTarget
import com.norletia.pro.ui.theme.glassPanel

/**
 * Ink, InkMuted and Accent are internal, so other files in the module share these colours. In this
 * file Ink is used for primary text, InkMuted for secondary text and Accent for highlights and
 * selected chips.
 */
internal val Ink = Color(0xFF1B1F2A)
internal val InkMuted = Color(0xFF4A5060)
internal val Accent = Color(0xFF0B6BCB)

/** Recovery UI for a tab whose page failed to load or has an SSL error. */
@Composable
fun TabRecoveryOverlay(state: BrowserUiState, vm: BrowserViewModel, modifier: Modifier = Modifier) {
    // The overlay needs both an active tab and a non-null errorKind, and it shows nothing if
    // either is missing. This is how it disappears once the tab loads without error.
    val tab = state.tabs.firstOrNull { it.id == state.activeTabId } ?: return
    // Only the value "ssl" is treated specially below. Any other non-null kind gets the generic
    // "could not be loaded" layout.
    val kind = tab.errorKind ?: return
    DarkInk {
        Box(
            modifier.fillMaxSize().background(Color.Transparent),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                Modifier.padding(28.dp).widthIn(max = 420.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // For the ssl kind the icon is a lock with its own tint, and for other kinds it is
                // a cloud-off icon in InkMuted.
                Icon(
                    if (kind == "ssl") Icons.Filled.Lock else Icons.Filled.CloudOff,
                    null,
                    tint = if (kind == "ssl") Color(0xFFC62828) else InkMuted,
                    modifier = Modifier.size(48.dp),
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    if (kind == "ssl") "Connection is not secure" else "Page could not be loaded",
                    color = Ink, fontSize = 20.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(6.dp))
                // Only non-SSL failures get the friendly explanation. It is built from the raw
                // error message and the current online state, which is collected here so the text
                // updates when connectivity changes.
                if (kind != "ssl") {
                    Text(
                        FriendlyErrors.forPage(tab.errorMessage, NetworkMonitor.online.collectAsState().value),
                        color = Ink, fontSize = 14.sp, textAlign = TextAlign.Center,
                    )
                }
                // The raw message is shown first, followed by the URL on a new line cut to 120
                // characters. A null message becomes an empty string, and a blank URL adds no
                // second line, so the text can end up empty.
                Text(
                    (tab.errorMessage ?: "") + if (tab.url.isNotBlank()) "\n" + tab.url.take(120) else "",
                    color = InkMuted, fontSize = 13.sp, textAlign = TextAlign.Center,
                )
                if (kind == "ssl") {
                    Text(
                        "NxT PrO blocked this page because its security certificate is invalid.",
                        color = InkMuted, fontSize = 12.sp, textAlign = TextAlign.Center,
                        modifier = Modifier.padding(top = 6.dp),
                    )
                    // The Secure DNS tip appears only on certificate errors, and only while
                    // SecureDns.mode is OFF.
                    if (SecureDns.mode == SecureDns.Mode.OFF) {
                        Text(
                            "Tip: some networks block sites with DNS. Turn on Secure DNS (Menu → DNS) and retry.",
                            color = InkMuted, fontSize = 12.sp, textAlign = TextAlign.Center,
                            modifier = Modifier.padding(top = 4.dp),
                        )
                    }
                }
                Spacer(Modifier.height(18.dp))
                // Reload and Proceed Anyway are offered for every error kind, not only SSL. Each
                // button calls straight into the view model.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Button(onClick = { vm.retryTab() }) { Text("Reload") }
                    OutlinedButton(onClick = { vm.proceedAnyway() }) { Text("Proceed Anyway") }
                }
                // Go Back and Close Tab sit in a second row so the four buttons are not crowded
                // into one line.
                Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    OutlinedButton(onClick = { vm.goBack() }) { Text("Go Back") }
                    OutlinedButton(onClick = { vm.closeTab() }) { Text("Close Tab") }
                }
                if (kind == "ssl") {
                    // The explanation dialog keeps its open flag in remembered state, so each
                    // composition of this SSL branch holds its own flag, starting closed.
                    var showDialog by remember { mutableStateOf(false) }
                    TextButton(onClick = { showDialog = true }, Modifier.padding(top = 8.dp)) { Text("Why is this blocked?", color = Accent) }
                    if (showDialog) {
                        // Confirming closes the dialog first and then calls proceedAnyway. Cancel
                        // or a dismiss only closes the dialog and leaves the page blocked.
                        AlertDialog(
                            onDismissRequest = { showDialog = false },
                            title = { Text("Invalid security certificate") },
                            text = { Text("The security certificate presented by this website is invalid or could not be verified. NxT PrO has blocked this page to protect you.\n\nOnly proceed if you trust this site and understand the risks.") },
                            confirmButton = { TextButton(onClick = { showDialog = false; vm.proceedAnyway() }) { Text("Proceed", color = MaterialTheme.colorScheme.error) } },
                            dismissButton = { TextButton(onClick = { showDialog = false }) { Text("Cancel") } },
                            containerColor = Glass.container,
                        )
                    }
                }
            }
        }
    }
}


// Brightness bottom sheet: header, window brightness slider and system brightness switch.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BrightnessSheet(state: BrowserUiState, vm: BrowserViewModel) {
    // The sheet is composed only while showBrightnessSheet is true. Dismissing it calls
    // openBrightnessSheet(false), which is how that flag gets cleared.
    if (!state.showBrightnessSheet) return
    // With skipPartiallyExpanded set, the sheet opens straight to full height instead of stopping
    // halfway.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = { vm.openBrightnessSheet(false) },
        sheetState = sheetState,
        containerColor = Glass.container,
        contentColor = Glass.ink,
    ) {
        Column(Modifier.fillMaxWidth().padding(20.dp).navigationBarsPadding()) {
            Text("Brightness", color = Ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // A negative window brightness means the system brightness is followed.
            val following = state.windowBrightness < 0f
            // A brightness of 0.429 shows "App brightness 42%", because toInt truncates rather
            // than rounds.
            Text(
                if (following) "Following system brightness" else "App brightness ${(state.windowBrightness * 100).toInt()}%",
                color = InkMuted, fontSize = 13.sp, modifier = Modifier.padding(vertical = 6.dp),
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.BrightnessLow, null, tint = InkMuted)
                // While the app follows system brightness, the slider shows its thumb at 0.5
                // without sending a value. The range starts at 0.02, so dragging can never produce
                // the negative value that means "follow system".
                Slider(
                    value = if (following) 0.5f else state.windowBrightness,
                    onValueChange = { vm.setWindowBrightness(it) },
                    valueRange = 0.02f..1f,
                    modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                )
                Icon(Icons.Default.BrightnessHigh, null, tint = InkMuted)
            }
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Use system brightness", color = Ink, modifier = Modifier.weight(1f))
                // The switch is checked exactly when windowBrightness is negative. Its change
                // handler comes from BrightnessToggleAction(vm).
                Switch(checked = following, onCheckedChange = BrightnessToggleAction(vm))
            }
            Spacer(Modifier.height(12.dp))
        }
    }
}


// ── Text size ────────────────────────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TextSizeSheet(state: BrowserUiState, vm: BrowserViewModel) {
    // The sheet is shown only while showTextSizeSheet is true. Dismissing it calls
    // openTextSizeSheet(false).
    if (!state.showTextSizeSheet) return
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = { vm.openTextSizeSheet(false) },
        sheetState = sheetState,
        containerColor = Glass.container,
        contentColor = Glass.ink,
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(20.dp).navigationBarsPadding()) {
            Text("Text size", color = Ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // The header shows the shared zoom percent that every tab uses, as the label itself
            // says.
            Text(
                "${state.textZoomPercent}% — applies to all tabs, saved",
                color = InkMuted, fontSize = 13.sp,
                modifier = Modifier.padding(vertical = 6.dp),
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
                modifier = Modifier,
            ) {
                // The four presets map names to percentages. A chip is selected only when the
                // current zoom equals its value exactly, so a slider value such as 112 selects no
                // chip.
                listOf("Small" to 85, "Normal" to 100, "Large" to 125, "XL" to 150).forEach { (name, pct) ->
                    val sel = state.textZoomPercent == pct
                    // Selected chips get a filled Accent background with white text. Unselected
                    // chips stay transparent with Ink text.
                    FilterChip(
                        selected = sel,
                        onClick = { vm.setTextZoom(pct) }, label = { Text(name, color = if (sel) Color.White else Ink) },
                        colors = FilterChipDefaults.filterChipColors(
                            containerColor = Color.Transparent,
                            selectedContainerColor = Accent,
                        ),
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start, modifier = Modifier) {
                Text("A", color = Ink, fontSize = 12.sp)
                // The slider covers 50 to 200 percent with no steps, and each move is rounded to a
                // whole percent. For example, 112.6 becomes 113 and is passed to setTextZoom.
                Slider(
                    value = state.textZoomPercent.toFloat(),
                    onValueChange = { vm.setTextZoom(it.roundToInt()) },
                    valueRange = 50f..200f, steps = 0,
                    modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                )
                Text("A", color = Ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
            // The preview text scales from a 15sp base. At 125% it renders at 125 * 15 / 100 =
            // 18.75sp, and at 50% it renders at 7.5sp.
            Text(
                "The quick brown fox jumps over the lazy dog",
                color = Ink,
                fontSize = (state.textZoomPercent * 15f / 100f).sp,
                modifier = Modifier.padding(vertical = 8.dp),
            )
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * Toolbar shown while block-area mode is on, offering undo, reset for the site and done.
 */
@Composable
fun BlockAreaBar(state: BrowserUiState, vm: BrowserViewModel, modifier: Modifier = Modifier) {
    // The bar is composed only while blockAreaMode is true, so it disappears as soon as the state
    // leaves that mode.
    if (!state.blockAreaMode) return
    Row(
        modifier = modifier
            .padding(10.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(Color(0xF0222428))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The hidden count is added only when it is positive. For example, 3 gives "Tap an area to
        // hide it · 3 hidden". Using weight with fill = false lets the text shrink so the three
        // buttons stay visible.
        Text(
            text = "Tap an area to hide it" + if (state.blockAreaCount > 0) " · ${state.blockAreaCount} hidden" else "",
            color = Color.White,
            fontSize = 12.sp,
            modifier = Modifier.weight(1f, fill = false)
        )
        // Undo, Reset and Done map one-to-one to undoLastBlockArea, resetBlockAreaForSite and
        // toggleBlockArea.
        TextButton(onClick = { vm.undoLastBlockArea() }) { Text("Undo") }
        TextButton(onClick = { vm.resetBlockAreaForSite() }) { Text("Reset") }
        TextButton(onClick = { vm.toggleBlockArea() }) { Text("Done") }
    }
}

/**
 * Small button over the page while a main video is detected: a tap opens the video actions, a long
 * press the button-colour palette. It fades out when its show window (OverlayTimer) has passed.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MainVideoIndicator(state: BrowserUiState, vm: BrowserViewModel) {
    // The button is not shown when no main video is detected, or while the video actions sheet it
    // opens is already showing.
    if (state.mainVideo == null || state.showVideoActions) return
    val context = LocalContext.current
    // The visible and picker flags are remembered for this composition. The hide timer writes
    // visible, and a long press or a dismiss writes picker.
    val visible = remember { mutableStateOf(false) }
    val picker = remember { mutableStateOf(false) }
    // Keyed on Unit, this effect runs VideoButtonColorLoader only once each time the indicator
    // enters composition.
    LaunchedEffect(Unit) { VideoButtonColorLoader(context).run() }
    // Keyed on mainVideoShownAt, the timer effect is cancelled and restarted whenever a new shown
    // timestamp arrives, so each detection gets its own show window.
    LaunchedEffect(state.mainVideoShownAt) { VideoIndicatorHideTimer(state.mainVideoShownAt, visible).run() }
    // The alpha fades between 0 and 1, and the scale shrinks to 0.6 while the button is hidden.
    val alpha = animateFloatAsState(if (mainVideoIndicatorFlag3(visible)) 1f else 0f, label = "indicatorAlpha")
    val scale = animateFloatAsState(if (mainVideoIndicatorFlag3(visible)) 1f else 0.6f, label = "indicatorScale")
    // The button leaves composition only once it is hidden, the colour picker is closed and the
    // fade-out has reached 0. This lets the fade finish and keeps the palette open after the
    // button hides.
    if (!mainVideoIndicatorFlag3(visible) && !mainVideoIndicatorFlag7(picker) && alpha.value == 0f) return
    val custom = VideoButtonColor.color
    // When the stored colour equals VideoButtonColor.DEFAULT, VideoButtons.BLUE_SOFT is used.
    // Otherwise the stored number is converted with toInt and used as an ARGB colour.
    val fill = if (custom == VideoButtonColor.DEFAULT) VideoButtons.BLUE_SOFT else Color(custom.toInt())
    // A light icon colour is used only for custom fills that iconIsDark reports true for. White is
    // used in every other case, including the default fill.
    val ink = if (custom != VideoButtonColor.DEFAULT && VideoButtonColor.iconIsDark(custom)) Color(VideoButtons.LIGHT_ICON) else Color.White
    // The outer box fills the screen only to place the button with VideoButtons' end and bottom
    // padding and alignment.
    Box(Modifier.fillMaxSize().padding(end = VideoButtons.BLUE_EDGE_END_DP.dp, bottom = VideoButtons.BOTTOM_DP.dp), contentAlignment = VideoButtons.BLUE_ALIGN) {
        // The touch box has its own size, separate from the visible circle inside it. The graphics
        // layer applies the animated alpha and scale, and combinedClickable sends a tap to
        // OpenVideoActionsAction and a long press to OpenVideoPickerAction.
        Box(
            Modifier.size(VideoButtons.BLUE_TOUCH_DP.dp).graphicsLayer(VideoIndicatorGraphicsLayer(alpha, scale))
                .combinedClickable(onClickLabel = "Video actions", onClick = OpenVideoActionsAction(vm), onLongClick = OpenVideoPickerAction(picker)),
            contentAlignment = Alignment.Center,
        ) {
            Box(Modifier.size(VideoButtons.BLUE_SIZE_DP.dp).clip(CircleShape).background(fill), contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.PlayArrow, "Video actions", tint = ink, modifier = Modifier.size(16.dp))
            }
            // The palette menu is anchored to the touch box and is open only while picker is true.
            // MainVideoIndicatorColourContent fills it with the current colour, the context and
            // the picker state, and a reset button follows.
            DropdownMenu(expanded = mainVideoIndicatorFlag7(picker), onDismissRequest = CloseVideoPickerAction(picker)) {
                MainVideoIndicatorColourContent(custom, context, picker)(this)
                TextButton(onClick = VideoButtonColorResetAction(context, picker), content = BrowserControlSheetsSingletons.resetToDefaultColourLabel)
            }
        }
    }
}

/**
 * These helpers read a MutableState<Boolean>. Flag3 is used for visible and Flag7 for picker.
 */
private fun mainVideoIndicatorFlag3(state: MutableState<Boolean>): Boolean = state.value
private fun mainVideoIndicatorFlag4(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun mainVideoIndicatorFlag7(state: MutableState<Boolean>): Boolean = state.value
private fun mainVideoIndicatorFlag8(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/** Seconds as "h:mm:ss", or "m:ss" when under an hour. */
private fun formatDuration(sec: Double): String {
    // Fractions are dropped by toLong. For example, 3725.9 gives h = 1, m = 125 / 60 = 2 and s =
    // 5, which becomes "1:02:05", while 59.9 becomes "0:59".
    val total = sec.toLong()
    val h = total / 3600
    val m = total % 3600 / 60
    val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

/**
 * Build the real, selectable option list the download sheet shows. Expands HLS/DASH manifests into their
 * concrete renditions (so the user picks an actual stream, not an abstract "master" entry), deduplicates
 * by URL, and — only when the parsers find nothing — falls back to the honest [DownloadPrompt] labels mapped
 * back to real, URL-bearing sources.
 */
internal fun resolveOptions(info: MainVideoInfo): List<DlOption> {
    // The out list collects options in input order, and in HLS order within each manifest. The
    // seen set holds every URL already used, both the top-level sources and the expanded HLS
    // variants, so the same stream never appears twice.
    val out = mutableListOf<DlOption>()
    val seen = HashSet<String>()
    for (vs in info.downloadable) {
        // A duplicate top-level URL is skipped before any network work is done for it.
        if (!seen.add(vs.url)) continue
        // Each source is resolved inside runCatching, so an IOException from a fetch or a parser
        // failure drops only that source and the loop moves on. An early return@runCatching also
        // just skips the source.
        runCatching {
            when {
                // av: video+audio pair -> the download merges them on-device.
                vs.kind == "av" -> {
                    // For a 720px source in "mp4" format with a known size, the label is "720p ·
                    // Video + audio → MP4 (merged on phone)" and the size text comes from
                    // formatBytes.
                    val res = if (vs.heightPx > 0) "${vs.heightPx}p · " else ""
                    val fmt = vs.format.uppercase()
                    out += DlOption(vs, "${res}Video + audio → $fmt (merged on phone)",
                        if (vs.sizeBytes > 0) NorletiaDownloads.formatBytes(vs.sizeBytes) else "")
                }
                // dash: open the manifest and plan it; the video height (if any) goes into the label.
                vs.kind == "dash" -> {
                    // A DASH source is offered only if its manifest downloads with a 2xx status
                    // and Dash.plan reports no error. The height comes from the planned video
                    // track, and 0 leaves the resolution out of the label.
                    val mpd = httpText(vs.url, info.pageUrl) ?: return@runCatching
                    val plan = Dash.plan(vs.url, mpd)
                    if (plan.error != null) return@runCatching
                    val height = plan.video?.height ?: 0
                    val res = if (height > 0) "${height}p · " else ""
                    out += DlOption(vs, "${res}DASH → MP4 (merged on phone)", "Size unknown until downloaded")
                }
                // hls: fetch the playlist; expand a master into its renditions, a media playlist as-is,
                // skipping DRM (SAMPLE-AES) and sort high -> low.
                vs.kind == "hls" -> {
                    val text = httpText(vs.url, info.pageUrl) ?: return@runCatching
                    // A playlist with an EXT-X-KEY tag that also uses the SAMPLE-AES method is
                    // skipped entirely.
                    if ("#EXT-X-KEY" in text && "METHOD=SAMPLE-AES" in text) return@runCatching
                    val variants = MainVideoParser.parseHlsVariants(vs.url, text)
                    if (variants.isEmpty()) {
                        // When no variants are found, the text is treated as a single media
                        // playlist. It is offered only if it contains EXT-X-ENDLIST, so a playlist
                        // without an end marker adds no option.
                        if ("#EXT-X-ENDLIST" in text) {
                            val res = if (vs.heightPx > 0) " · ${vs.heightPx}p" else ""
                            out += DlOption(vs, "HLS stream$res", "Size unknown until downloaded")
                        }
                    } else variants.sortedByDescending { it.heightPx }.forEach { v ->
                        if (!seen.add(v.url)) return@forEach
                        // Surface the matching audio rendition (alternate-audio streams) so the
                        // download gets video+audio together.
                        val aud = MainVideoParser.hlsAudioRendition(vs.url, text, v.url)
                        // Each variant is copied with its format forced to "hls" and its audioUrl
                        // set to the matching audio rendition, or "" when there is none. A 1080px
                        // variant is labelled "1080p · HLS → MP4", and a variant with no height
                        // uses its label or "Variant".
                        out += DlOption(v.copy(format = "hls", audioUrl = aud.orEmpty()),
                            "${if (v.heightPx > 0) "${v.heightPx}p" else v.label.ifBlank { "Variant" }} · HLS → MP4", "")
                    }
                }
                // progressive file: size from content-length when the source didn't report one.
                else -> {
                    // A HEAD request is made only when the source reported no positive size.
                    // httpSize returns -1 on failure, and any non-positive result leaves the size
                    // text blank.
                    val bytes = if (vs.sizeBytes > 0) vs.sizeBytes else httpSize(vs.url, info.pageUrl)
                    // The quality prefix prefers the pixel height, then the source label, then
                    // nothing. For example, height 480 and format "webm" give "480p · WEBM".
                    val q = when {
                        vs.heightPx > 0 -> "${vs.heightPx}p · "
                        vs.label.isNotBlank() -> "${vs.label} · "
                        else -> ""
                    }
                    out += DlOption(vs, "$q${vs.format.uppercase()}",
                        if (bytes > 0) NorletiaDownloads.formatBytes(bytes) else "")
                }
            }
        }
    }
    // Last resort only: nothing parsed a real source, so map the honest prompt labels back to their
    // URL-bearing sources rather than inventing entries.
    if (out.isEmpty() && info.downloadable.isNotEmpty()) {
        // The fallback runs only when every source failed to produce an option. Each prompt option
        // is matched back to the first source with the same URL, and any option whose URL matches
        // no source is dropped by mapNotNull.
        return DownloadPrompt.optionsFrom(info.downloadable).mapNotNull { opt ->
            info.downloadable.firstOrNull { it.url == opt.url }?.let { DlOption(it, opt.label, "") }
        }
    }
    return out
}

/** Small fetch of a media playlist (HLS/DASH), capped in length. Null on a non-2xx response. */
@Throws(IOException::class)
private fun httpText(url: String, referer: String): String? {
    // Fetches a manifest body as text. Network and I/O exceptions are not caught here and reach
    // the caller, which in resolveOptions is runCatching.
    val c = URL(url).openConnection() as HttpURLConnection
    try {
        // Eight-second connect and read timeouts limit how long one manifest can hold up the
        // IO-thread option build.
        c.connectTimeout = 8000
        c.readTimeout = 8000
        // Request headers are built for the manifest URL with the page URL as referer and media
        // set to false, then applied before the response code is read.
        RequestHeaders.apply(c, RequestHeaders.build(url, referer, null, media = false))
        // Reading responseCode sends the request. Any status outside 200 to 299 returns null,
        // which makes the caller skip the source.
        if (c.responseCode !in 200..299) return null
        // The reader is closed by use, and the text is cut to 400,000 characters after it has been
        // read in full. The finally block disconnects on every path, including the early return
        // and exceptions.
        return c.inputStream.bufferedReader().use { it.readText().take(400_000) }
    } finally { c.disconnect() }
}

/** Content-Length via HEAD for the size column; -1 when unknown. */
@Throws(IOException::class)
private fun httpSize(url: String, referer: String): Long {
    // HEAD request used only for the size label. Unlike httpText, every failure is absorbed here
    // and reported as -1.
    val c = URL(url).openConnection() as HttpURLConnection
    var size = -1L
    try {
        // HEAD asks only for headers, so no body is downloaded. Six-second timeouts keep the check
        // shorter than a manifest fetch.
        c.requestMethod = "HEAD"; c.connectTimeout = 6000; c.readTimeout = 6000
        RequestHeaders.apply(c, RequestHeaders.build(url, referer, null))
        if (c.responseCode in 200..299) {
            // A missing or non-numeric Content-Length leaves size at -1. A parsed value is kept as
            // it stands, including 0.
            c.getHeaderField("Content-Length")?.toLongOrNull()?.let { size = it }
        }
    } catch (_: Throwable) {
    }
    // Disconnect runs after the try and catch, so it still happens when the request threw.
    c.disconnect()
    return size
}

/** Asks the user whether the current site may use the requested permissions. */
@Composable
fun SitePermissionDialog(state: BrowserUiState, vm: BrowserViewModel) {
    // The dialog is shown only while a permission prompt is pending.
    val prompt = state.sitePermissionPrompt ?: return
    val g = Glass.container
    // Every way out answers the prompt. Allow sends true, while Block and an outside dismiss both
    // send false, so dismissing counts as a refusal.
    AlertDialog(
        onDismissRequest = { vm.answerSitePermission(false) },
        confirmButton = {
            TextButton(onClick = { vm.answerSitePermission(true) }) { Text("Allow") }
        },
        dismissButton = {
            TextButton(onClick = { vm.answerSitePermission(false) }) { Text("Block") }
        },
        title = { Text("Allow ${prompt.origin}?", color = Ink) },
        text = { Text("This site wants to use: ${prompt.labels.joinToString(", ")}", color = InkMuted) },
        containerColor = g,
    )
}

@OptIn(ExperimentalMaterial3Api::class)

/** Video action chooser. Shows the detected video of the current page and offers play, link and
 *  save actions; download options are hidden when the site/media policy restricts them. */
@Composable
fun VideoActionsSheet(
    state: BrowserUiState,
    vm: BrowserViewModel,
) {
    // The sheet exists only while showVideoActions is true, and dismissing it clears that flag
    // through openVideoActions(false). A null mainVideo still opens the sheet, but it shows only a
    // "no video" message.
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
                // string. sanitizeTitle is given "video" as its fallback.
                val rawTitle = mv.title.ifBlank { state.tabs.firstOrNull { it.id == state.activeTabId }?.title ?: "" }
                val title = MainVideoParser.sanitizeTitle(rawTitle, "video")
                // Counts distinct URLs from detected media together with the playable URL, and
                // never reports fewer than 1. For example, detected a and b with playable a gives
                // 2.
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
                val meta = buildList {
                    if (mv.videoHeight > 0) add("${mv.videoHeight}p")
                    if (mv.durationSec > 0) add(formatDuration(mv.durationSec))
                    runCatching { URI(mv.pageUrl).host }.getOrNull()?.let { add(it.removePrefix("www.")) }
                }.joinToString(" · ")
                if (meta.isNotBlank()) Text(meta, color = InkMuted, fontSize = 12.sp)
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Play runs the action built by VideoActionsPlayInApp first and closes the
                    // sheet afterwards. Open in player does the same with playVideoExternally.
                    Button(onClick = { VideoActionsPlayInApp(mv, vm, context, title)(); vm.openVideoActions(false) }) { Text("Play") }
                    OutlinedButton(onClick = {
                        vm.playVideoExternally(context, mv, title)
                        vm.openVideoActions(false)
                    }) { Text("Open in player") }
                }
                // The link row uses the playable URL first, then the first downloadable URL. When
                // both are missing it is blank and the whole link row is left out.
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
                        // The clipboard service is cast with as?, so if it is missing no clip is
                        // set, but the "Link copied" toast is still shown.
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
                        // Save makes two calls: it stores a media shortcut, then toggles the page
                        // as saved with the same title and media URL.
                        AssistChip(onClick = {
                            vm.saveMediaShortcut(singleUrl, title); vm.toggleSave(mv.pageUrl, title, singleUrl)
                        }, label = { Text("Save") })
                    }
                }
                // Restriction is checked against the page URL and the playable URL, passed as a
                // vararg. The playable URL may be null when the video has none.
                val badgePolicy = MediaPolicy.isDownloadRestricted(mv.pageUrl, *arrayOf(mv.playable?.url))
                // When downloads are allowed, the Download heading and the options are shown. When
                // they are restricted, only a note naming the site from MediaPolicy.siteName is
                // shown instead.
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

/**
 * Download section for one video. It offers a quick best-quality button and then a list of
 * resolved options that loads in the background.
 */
@Composable
private fun VideoDownloadOptions(
    context: Context,
    info: MainVideoInfo,
    title: String,
    model: BrowserViewModel
) {
    // Nothing downloadable: show the reason instead of the options.
    if (info.downloadable.isEmpty()) {
        Text(
            "Download is not available for this video." +
                (info.downloadBlockedReason?.let { "\n$it" } ?: ""),
            color = InkMuted,
            fontSize = 13.sp,
            modifier = Modifier.padding(vertical = 8.dp)
        )
        return
    }

    // Options are built once per video. null = loading, empty = nothing found,
    // non-empty = the options to offer.
    val options = remember(info) { mutableStateOf<List<DlOption>?>(null) }
    // The effect restarts when info changes. resolveOptions makes blocking HTTP calls, so it runs
    // on Dispatchers.IO, and the result is written back to the state on completion.
    LaunchedEffect(info) {
        options.value = withContext(Dispatchers.IO) {
            val list = mutableListOf<DlOption>()
            // Drop entries whose label was already seen.
            val seenLabels = HashSet<String>()
            resolveOptions(info).forEach { opt ->
                val label = opt.label
                // seenLabels.add returns false for a label already present, so the first resolved
                // option wins and later ones with the same label are dropped, even if their size
                // differs.
                if (!seenLabels.add(label)) return@forEach
                list.add(opt)
            }
            // The filtered list becomes the state value. An empty list means resolving finished
            // but produced no options, which is different from null while loading.
            list
        }
    }
    val scope = rememberCoroutineScope()

    // The best-quality button works from the raw downloadable list, not the resolved options, so
    // it is available before resolving finishes. It closes the sheet first and then calls
    // promptMainVideo with the best URL, which may be null.
    Button(
        onClick = {
            model.openVideoActions(false) // close the picker
            model.promptMainVideo(QuickDownload.best(info.downloadable)?.url)
        },
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = DownloadBlue,
            contentColor = Color.White
        )
    ) {
        Icon(Icons.Default.Download, contentDescription = null)
        Spacer(Modifier.width(6.dp))
        // Label shows the height of the entry that would be picked, e.g. "(1080p)".
        val best = QuickDownload.best(info.downloadable)
        // Zero or negative heights give no suffix. A best entry of 1080px gives "Download best
        // quality (1080p)".
        val bestHeight = best?.heightPx?.takeIf { it > 0 }
        val bestLabel = if (bestHeight != null) " ($bestHeight" + "p)" else ""
        Text("Download best quality" + bestLabel)
    }
    Text("or choose:", color = InkMuted, fontSize = 12.sp)
    // The list shows a spinner while options are still null, a message when the list is empty, and
    // the options otherwise.
    when (val list = options.value) {
        null -> {
            Row(
                Modifier.padding(vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
                Text("Checking available formats\u2026", color = InkMuted, fontSize = 13.sp)
            }
        }
        else -> {
            // The list is empty here when no option could be resolved. Unlike the earlier message,
            // this one shows no blocked reason.
            if (list.isEmpty()) {
                Text(
                    "Download is not available for this video.",
                    color = InkMuted,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(vertical = 8.dp)
                )
            } else {
                // The option list is capped at 280dp tall, so longer lists scroll inside the
                // sheet.
                LazyColumn(modifier = Modifier.heightIn(max = 280.dp)) {
                    // Each option's click handler is built from the whole list, the chosen option,
                    // the title, the info and the model.
                    items(list) { opt ->
                        // A blank size text (unknown size) shows no size.
                        val sizeLabel = if (opt.sizeText.isBlank()) "" else "  " + opt.sizeText
                        TextButton(
                            onClick = VideoDownloadOptionsSelect(list, opt, title, info, model),
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text(opt.label + sizeLabel)
                        }
                    }
                    // A final row shows where downloads are saved, using a string resource.
                    item {
                        Text(
                            context.getString(R.string.download_saves_to),
                            color = InkMuted,
                            fontSize = 11.sp
                        )
                    }
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ImageMenuSheet(state: BrowserUiState, vm: BrowserViewModel) {
    // The menu is composed only while an image menu target is set. Dismissing it calls
    // closeImageMenu.
    val target = state.imageMenu ?: return
    val context = LocalContext.current

    ModalBottomSheet(
        onDismissRequest = { vm.closeImageMenu() },
        containerColor = Glass.container,
        contentColor = Glass.ink,
        scrimColor = Color(0x33000000),
    ) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AsyncImage(
                    model = target.imageUrl,
                    contentDescription = null,
                    modifier = Modifier.size(64.dp).clip(RoundedCornerShape(12.dp)),
                    contentScale = ContentScale.Crop,
                )
                Spacer(Modifier.width(12.dp))
                // Data URLs are shown as "Embedded image" because the URL text would be the
                // encoded image itself. Other URLs show in up to three lines, ending with an
                // ellipsis.
                Text(
                    text = if (target.imageUrl.startsWith("data:")) "Embedded image" else target.imageUrl,
                    color = Glass.inkMuted,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 3,
                )
            }
            Spacer(Modifier.height(10.dp))
            // Each row pairs a label with an action that calls the view model and then closes the
            // menu, so any choice ends the sheet.
            listOf<Pair<String, () -> Unit>>(
                "3D view" to { view3d(context, vm, target) },
                "Open image in new tab" to { openImageInNewTab(vm) },
                "Copy image" to { copyImage(vm) },
                "Download image" to { downloadImage(vm) },
                "Share image" to { shareImage(vm) },
            ).forEach { (label, action) ->
                Text(
                    label,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                        .glassPanelCompat()
                        .clickable { action() }
                        .padding(horizontal = 14.dp, vertical = 13.dp),
                    color = Glass.ink,
                    fontSize = 16.sp,
                )
            }
        }
    }
}

/**
 * Runs the action built by OpenHoloViewerAction for this target, then closes the menu.
 */
private fun view3d(context: Context, vm: BrowserViewModel, target: ImageMenuTarget) {
    OpenHoloViewerAction(context, vm, target)()
    vm.closeImageMenu()
}

/**
 * Each helper makes one image call on the view model and then closes the menu, in that order.
 */
private fun openImageInNewTab(vm: BrowserViewModel) { vm.imageOpenInNewTab(); vm.closeImageMenu() }
private fun copyImage(vm: BrowserViewModel) { vm.imageCopy(); vm.closeImageMenu() }
private fun downloadImage(vm: BrowserViewModel) { vm.imageDownload(); vm.closeImageMenu() }
private fun shareImage(vm: BrowserViewModel) { vm.imageShare(); vm.closeImageMenu() }

/**
 * Applies the glass panel with a 14dp rounded shape to each menu row.
 */
private fun Modifier.glassPanelCompat(): Modifier = this.glassPanel(RoundedCornerShape(14.dp))
