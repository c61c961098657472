/*
 * Builds the download confirmation dialog for a page or player request, plus the helpers its
 * buttons call. DownloadPromptHost picks the pending request for its host and hands it to
 * DownloadPromptDialog. That dialog keeps per-request Compose state keyed on the request id:
 * selected option index, editable file name, busy flag, error line, conversion choice and a map of
 * probe results. Each action that starts a coroutine sets busy first, so buttons disable and
 * repeat taps are ignored. It then clears busy when the work returns and either dismisses the
 * dialog or shows the error. runAnyway and play adapt other actions into the same error-or-dismiss
 * flow.
 */
package com.norletia.pro.downloads

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.norletia.pro.convert.ConvOpt
import com.norletia.pro.convert.ConvOptions
import com.norletia.pro.media.MediaProbe
import com.norletia.pro.music.YtAudio
import com.norletia.pro.ui.Notices
import com.norletia.pro.ui.SolidDropdownMenu
import com.norletia.pro.ui.glass.GlassIcon
import com.norletia.pro.ui.overlay.AlertDialog
import com.norletia.pro.ui.overlay.Dialog
import com.norletia.pro.ui.theme.Frost
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Accent colour used in this file by the download icon, the Music Pro glyph, the primary Download
 * button and the risk confirmation button.
 */
val DownloadBlue = Color(0xFF1E88E5)

/** Show the same download dialog over either host's surface. */
@Composable
fun DownloadPromptHost(host: String, onStarted: (fileName: String, url: String) -> Unit = { _, _ -> }) {
    // Any host string other than "player" reads the main request slot, so an unknown host behaves
    // like the main one.
    val req = if (host == "player") DownloadPrompt.player else DownloadPrompt.current
    req ?: return
    // Remembered per host so the same lambda instance is passed down across recompositions; it
    // clears only this host's slot.
    val dismiss = remember(host) { { DownloadPrompt.dismiss(host) } }
    DownloadPromptDialog(req, onDismiss = dismiss, onStarted = onStarted)
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DownloadPromptDialog(
    req0: DownloadPrompt.Request,
    onDismiss: () -> Unit,
    onStarted: (fileName: String, url: String) -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // For a YouTube page that offered no options, fetch its playable qualities.
    val ytOpts = remember(req0.id) { mutableStateOf<List<DownloadPrompt.Option>>(emptyList()) }
    // Both YouTube states reset when a new request id arrives, so qualities fetched for one page
    // never leak into the next dialog.
    val ytLoading = remember(req0.id) { mutableStateOf(false) }
    // Once fetched qualities exist they replace the request's options and clear blockedReason. The
    // copy keeps the original id, so state remembered on req.id survives the swap.
    val req = if (ytOpts.value.isNotEmpty()) req0.copy(options = ytOpts.value, blockedReason = null) else req0

    // Runs once per request id; the fetch suspends, and the spinner flag brackets it.
    LaunchedEffect(req0.id) {
        // Only the main host fetches, and only when the request came with no options, the page is
        // YouTube and a video id can be read from its URL.
        if (req0.options.isEmpty() && req0.host == "main" && YtAudio.isYouTube(req0.pageUrl) &&
            YtAudio.videoId(req0.pageUrl).isNotBlank()
        ) {
            ytLoading.value = true
            ytOpts.value = DownloadPrompt.ytPlayOptions(req0.pageUrl)
            ytLoading.value = false
        }
    }

    // Start on the highest quality, and move to it again once YouTube options arrive.
    val sel = remember(req.id) { mutableIntStateOf(DownloadPrompt.highestIndex(req.options)) }
    // sel was created from the original, empty option list. Because req.id does not change when
    // fetched options replace it, this effect is what moves the selection onto the best fetched
    // quality.
    LaunchedEffect(ytOpts.value) {
        if (ytOpts.value.isNotEmpty()) sel.intValue = DownloadPrompt.highestIndex(ytOpts.value)
    }
    // The name seed uses the first option, not the selected one, so picking another quality later
    // does not rename the file.
    val chosen0 = req.options.getOrNull(0)
    // The file name is seeded once per request from the first option.
    val name = remember(req.id) {
        mutableStateOf(
            when {
                chosen0 == null -> req.title
                // Stream kinds end up as MP4, so the name is the title plus .mp4; a blank title
                // gives "video.mp4".
                chosen0.kind != "direct" && chosen0.kind != "local" -> {
                    "${req.title.ifBlank { "video" }}.mp4"
                }
                else -> {
                    val s = DownloadPrompt.suggestName(chosen0.url, req.contentDisposition, chosen0.mime, req.title).let {
                        // A local option whose suggested name has no extension gets the option's
                        // own ext appended, for example "clip" with ext "m4a" becomes "clip.m4a".
                        if (chosen0.kind == "local" && DlNames.extOf(it).isEmpty() && chosen0.ext.isNotBlank()) "$it.${chosen0.ext}" else it
                    }
                    DocOpen.fixName(s, chosen0.mime)
                }
            },
        )
    }

    // True while a Download, Download anyway or Open coroutine runs; it disables inputs and blocks
    // outside dismissal.
    val busy = remember(req.id) { mutableStateOf(false) }
    // Also keyed on blockedReason, so when fetched YouTube options clear the block the error line
    // resets to null instead of keeping the old reason.
    val error = remember(req.id, req.blockedReason) { mutableStateOf(req.blockedReason) }
    // Post-download conversion / compression choice.
    val conv = remember(req.id) { mutableStateOf(ConvOpt()) }

    // Probe results per option index.
    val probes = remember(req.id) { mutableStateMapOf<Int, MediaProbe.Result?>() }

    // Probe the selected option once when it is a direct http link and the request is not blocked.
    val chosenIndex = sel.intValue
    val chosen = req.options.getOrNull(chosenIndex)
    // Keyed on the selected index, so switching quality probes the newly chosen option, while
    // switching back reuses its stored entry.
    LaunchedEffect(req.id, chosenIndex) {
        val o = req.options.getOrNull(sel.intValue) ?: return@LaunchedEffect
        // The containsKey check limits each index to one probe per request, even when the probe
        // returned null, because the null is stored as an entry.
        if (o.kind == "direct" && o.url.startsWith("http") &&
            req.blockedReason == null && !probes.containsKey(sel.intValue)
        ) {
            // The map write lands only after the suspending probe returns; until then the size row
            // reads "checking…".
            probes[sel.intValue] = DownloadPrompt.probe(req, o)
        }
    }

    // Both labels are computed in one block so they describe the same option and probe entry.
    val type: String; val size: String
    run {
        val c = chosen
        // User-visible type names rather than internal kind identifiers.
        val p = probes[chosenIndex]
        // Order matters: option kind wins over the probe, the probe's HLS verdict wins over any
        // MIME, and probe MIME wins over the option's MIME. A direct option probed as HLS shows
        // "HLS stream → MP4"; with no MIME anywhere the type is guessed from the name's extension,
        // else "File".
        type = when {
            c == null -> "—"
            c.kind == "hls"  -> "HLS stream → MP4"
            c.kind == "dash" -> "DASH stream → MP4"
            c.kind == "av"   -> "Video + audio → MP4"
            c.kind == "yt"   -> "Extracted from YouTube (video + audio → MP4)"
            // HLS via the probe, not the kind badge.
            p != null && p.kind == MediaProbe.Kind.HLS -> "HLS stream → MP4"
            p != null && p.mime.isNotBlank() -> p.mime
            c.mime.isNotBlank() -> c.mime
            else -> DlNames.mimeFor(DlNames.extOf(name.value)) ?: "File"
        }
        // The "—" and "Unknown until downloaded" strings are also compared in canDownloadAnyway.
        // "checking…" shows only while a direct http, unblocked option has no probe entry yet.
        size = when {
            c == null -> "—"
            // A local file's size is read from disk on every recomposition; File.length gives 0
            // for a missing file.
            c.kind == "local" -> NorletiaDownloads.formatBytes(File(c.localPath).length())
            // A positive probe total beats the advertised size; a probe total of 0 falls through
            // to sizeBytes.
            p != null && p.total > 0 -> NorletiaDownloads.formatBytes(p.total)
            // When neither probe nor option gives a positive size, anything that will never be
            // probed, or whose probe already finished, reads "Unknown until downloaded"; only a
            // pending probe shows "checking…".
            c.sizeBytes > 0 -> NorletiaDownloads.formatBytes(c.sizeBytes)
            // A direct option that is still being probed.
            c.kind != "direct" || !c.url.startsWith("http") || probes.containsKey(chosenIndex) || req.blockedReason != null ->
                "Unknown until downloaded"
            else -> "checking…"
        }
    }
    // Whether "Download anyway" is offered.
    val canDownloadAnyway = DownloadAnyway.offered(
        req.restricted,
        req.options.isEmpty(),
        req.blockedReason != null,
        chosen != null && type != "—" && type != "File",
        chosen != null && size != "—" && size != "Unknown until downloaded",
    )

    // Confirmation before "Download anyway" starts.
    val showRisk = remember(req.id) { mutableStateOf(false) }
    // The risk dialog sits between the Download anyway button and runAnyway: only its confirm
    // button starts the download, and it hides itself first.
    if (showRisk.value) {
        AlertDialog(
            onDismissRequest = { showRisk.value = false },
            confirmButton = {
                Button(
                    onClick = {
                        showRisk.value = false
                        runAnyway(scope, busy, error, ctx, req, onStarted, onDismiss, name)
                    },
                    modifier = Modifier.testTag("dl_anyway_agree"),
                    colors = ButtonDefaults.buttonColors(containerColor = DownloadBlue, contentColor = Color.White),
                ) { Text("Download anyway") }
            },
            dismissButton = {
                TextButton(
                    onClick = { showRisk.value = false },
                    modifier = Modifier.testTag("dl_anyway_cancel"),
                ) { Text("Cancel") }
            },
            title = { Text("Download anyway?") },
            text = { Text("This item did not pass the usual checks. Only download it if you have the right to.") },
        )
    }

    // Outside taps and back presses are ignored while busy, so a running start keeps its dialog
    // and state until it reports.
    FitDialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        icon = {
            if (req.restricted) {
                Text("♫", color = DownloadBlue, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            } else {
                GlassIcon(Icons.Default.Download, null, tint = DownloadBlue)
            }
        },
        title = { Text(if (req.restricted) "Music Pro" else "Download file", fontWeight = FontWeight.Bold) },
        text = {
            Column {
                // Restricted requests show the title read-only and skip the name, type and size
                // rows; otherwise the name field locks while busy or blocked.
                if (req.restricted) {
                    Text(req.title, maxLines = 2, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.SemiBold)
                } else {
                    OutlinedTextField(
                        value = name.value,
                        onValueChange = { name.value = it },
                        label = { Text("File name") },
                        singleLine = true,
                        enabled = !busy.value && req.blockedReason == null,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(8.dp))
                    Info("Type", type)
                    Info("Size", size)
                }
                val picked = chosen
                // The source row is skipped for local options and in restricted mode.
                if (picked != null && picked.kind != "local" && !req.restricted) Info("Source", picked.url, maxLines = 3)
                // The page URL is shown when it is http(s).
                req.pageUrl?.takeIf { it.startsWith("http") }?.let { Info("Page", it, maxLines = 1) }
                if (ytLoading.value) {
                    Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                        Text("Finding every quality…", fontSize = 12.sp, color = Color.Gray)
                    }
                }
                // A picker appears only for two or more options; a single labelled option shows as
                // a plain row instead.
                if (req.options.size > 1) {
                    Text("Quality", fontSize = 12.sp, color = Color.Gray, modifier = Modifier.padding(top = 6.dp))
                    // Picking a quality resets the error line to the request's blocked reason,
                    // dropping any failure message from an earlier attempt.
                    QualityDropdown(
                        labels = req.options.map { it.label },
                        selected = sel.intValue,
                        enabled = !busy.value,
                        onPick = { sel.intValue = it; error.value = req.blockedReason },
                    )
                } else if (chosen != null && chosen.label.isNotBlank()) {
                    Info("Quality", chosen.label)
                }
                // Convert or compress the finished file on-device. Hidden in restricted mode.
                if (!req.restricted && req.blockedReason == null && chosen != null) {
                    // The converter section needs a chosen option and an unblocked, unrestricted
                    // request; it is given the current file name and the chosen MIME.
                    Text("After download: convert / compress", fontSize = 12.sp, color = Color.Gray,
                        modifier = Modifier.padding(top = 8.dp))
                    ConvOptions(name.value, chosen.mime, conv.value, !busy.value) { conv.value = it }
                }
                req.note?.let { Text(it, fontSize = 12.sp, color = Color.Gray, modifier = Modifier.padding(top = 6.dp)) }
                error.value?.let { Text(it, fontSize = 13.sp, color = Color(0xFFC62828), modifier = Modifier.padding(top = 8.dp)) }
            }
        },
        confirmButton = {
            FlowRow(horizontalArrangement = Arrangement.End) {
                // DownloadAnyway.offered receives whether type and size are known. Type "—" or
                // "File", or size "—" or "Unknown until downloaded", counts as unknown.
                if (canDownloadAnyway) {
                    TextButton(
                        onClick = { if (!busy.value) showRisk.value = true },
                        modifier = Modifier.testTag("dl_anyway"),
                        enabled = !busy.value,
                    ) { Text("Download anyway") }
                }
                // Unavailable restricted items stay visible but disabled.
                if (req.restricted) {
                    Button(onClick = { }, modifier = Modifier.testTag("dl_unavailable"), enabled = false) { Text("Unavailable") }
                }
                // The normal Download button exists only for unblocked, unrestricted requests with
                // at least one option.
                if (req.blockedReason == null && req.options.isNotEmpty() && !req.restricted) Button(
                    onClick = {
                        if (!busy.value) {
                            // busy is set before the launch, so a second tap before the coroutine
                            // runs finds it set and does nothing.
                            busy.value = true
                            error.value = null
                            scope.launch {
                                val outcome = try {
                                    // sel and name are read when the coroutine body starts, so the
                                    // start uses the values on screen at the tap.
                                    DownloadPrompt.start(ctx.applicationContext, req, sel.intValue, name.value, conv.value)
                                } catch (e: Throwable) {
                                    // Any throwable becomes a Failed outcome carrying its message,
                                    // or the class name when the message is null, so busy is
                                    // cleared on every path.
                                    DownloadPrompt.Outcome.Failed("Download failed: ${e.message ?: e.javaClass.simpleName}")
                                }
                                busy.value = false
                                when (outcome) {
                                    is DownloadPrompt.Outcome.Started -> {
                                        Notices.toast(ctx.applicationContext, outcome.message)
                                        // The reported URL is that of the option the starter used,
                                        // by outcome.optionIndex. An out-of-range index falls back
                                        // to the page URL, then to an empty string.
                                        val url = req.options.getOrNull(outcome.optionIndex)?.url ?: (req.pageUrl ?: "")
                                        // name.value is read again after the suspend, so the
                                        // callback gets the field's value at completion.
                                        onStarted(name.value, url)
                                        onDismiss()
                                    }
                                    is DownloadPrompt.Outcome.Failed -> {
                                        error.value = outcome.message
                                        Notices.toast(ctx.applicationContext, outcome.message)
                                    }
                                }
                            }
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = DownloadBlue, contentColor = Color.White),
                ) { Text(if (busy.value) "Starting…" else "Download") }
            }
        },
        dismissButton = {
            FlowRow(horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onDismiss, enabled = !busy.value) { Text(if (req.restricted) "Close" else "Cancel") }
                // playTarget decides whether the chosen option can be played; its result also
                // gates Play on page and Open with….
                val target = DownloadPrompt.playTarget(chosen)
                if (target != null) {
                    OutlinedButton(
                        onClick = {
                            val err = DownloadPrompt.play(ctx, req, target, sel.intValue, name.value)
                            if (err == null) onDismiss() else error.value = err
                        },
                        enabled = !busy.value,
                    ) { Text("Play") }
                }
                if (DocOpen.isDocument(chosen) && req.blockedReason == null && !req.restricted) {
                    OutlinedButton(
                        onClick = {
                            val o = chosen
                            if (o != null && !busy.value) {
                                busy.value = true
                                error.value = null
                                scope.launch {
                                    // Same contract as the other actions: null means success and
                                    // dismisses the dialog, a string becomes the error line.
                                    val err = DocOpen.open(ctx.applicationContext, req, o, sel.intValue, name.value)
                                    busy.value = false
                                    if (err == null) {
                                        onStarted(name.value, o.url)
                                        onDismiss()
                                    } else {
                                        error.value = err
                                    }
                                }
                            }
                        },
                        modifier = Modifier.testTag("dl_open"),
                        enabled = !busy.value,
                    ) { Text("Open") }
                }
                // Page actions only apply to an http(s) page in the main host.
                val onPage = req.host == "main" && (req.pageUrl ?: "").startsWith("http")
                // Play on page is offered only when the chosen option has no play target of its
                // own.
                if (onPage && target == null) {
                    OutlinedButton(
                        onClick = {
                            val err = DownloadPrompt.playOnPage()
                            if (err == null) onDismiss() else error.value = err
                        },
                        modifier = Modifier.testTag("dl_page_play"),
                        enabled = !busy.value,
                    ) { Text("Play on page") }
                }
                if (onPage) {
                    TextButton(
                        onClick = { DownloadPrompt.openFloating(); onDismiss() },
                        modifier = Modifier.testTag("dl_floating"),
                        enabled = !busy.value,
                    ) { Text("Floating player") }
                }
                // Music Pro and Open with… share this slot. A main-host http(s) page always shows
                // Music Pro; Open with… appears only otherwise, for a playable option that is not
                // DASH.
                if (req.host == "main" &&
                    ((req.pageUrl ?: "").startsWith("https://") || (req.pageUrl ?: "").startsWith("http://"))
                ) {
                    TextButton(
                        onClick = {
                            val err = DownloadPrompt.openMusicPro(ctx)
                            if (err == null) onDismiss() else error.value = err
                        },
                        modifier = Modifier.testTag("mpro_popup"),
                        enabled = !busy.value,
                    ) { Text("Music Pro") }
                } else if (target != null && chosen != null && chosen.kind != "dash") {
                    TextButton(
                        onClick = {
                            val err = DownloadPrompt.openExternal(ctx, req, target, name.value)
                            if (err == null) onDismiss() else error.value = err
                        },
                        enabled = !busy.value,
                    ) { Text("Open with…") }
                }
            }
        },
    )
}

/** Dialog whose card fills the screen width up to a limit and stays clear of system bars. */
@Composable
fun FitDialog(
    onDismissRequest: () -> Unit,
    icon: @Composable () -> Unit,
    title: @Composable () -> Unit,
    text: @Composable () -> Unit,
    confirmButton: @Composable () -> Unit,
    dismissButton: @Composable () -> Unit,
) {
    // usePlatformDefaultWidth = false lets the card follow the width rule below instead of the
    // platform's default dialog width.
    Dialog(
        onDismissRequest,
        DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        Box(
            // The window spans the screen edge to edge (decorFitsSystemWindows=false). Without this
            // inset the title and top actions are drawn beneath the status bar and its cutout.
            Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).padding(horizontal = 12.dp, vertical = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The card takes the width left after insets and 12 dp margins, capped at 560 dp; on a
            // 400 dp screen with no side insets it is 400 − 24 = 376 dp.
            Surface(
                modifier = Modifier.widthIn(max = 560.dp).fillMaxWidth().testTag("dl_dialog"),
                shape = RoundedCornerShape(24.dp),
                color = Frost.panel(),
                tonalElevation = 6.dp,
            ) {
                Column(Modifier.padding(24.dp)) {
                    icon()
                    title()
                    text()
                    // Dismiss-side actions come first, so Cancel and its neighbours sit left of
                    // Download in the right-aligned row.
                    Row(Modifier, horizontalArrangement = Arrangement.End) {
                        dismissButton()
                        confirmButton()
                    }
                }
            }
        }
    }
}

/**
 * Key-value row: a fixed 64 dp gray label column, then the value cut with an ellipsis after
 * maxLines lines.
 */
@Composable private fun Info(k: String, v: String, maxLines: Int = 2) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.Top) {
        Text(k, Modifier.width(64.dp), fontSize = 12.sp, color = Color.Gray)
        Text(v, fontSize = 13.sp, maxLines = maxLines, overflow = TextOverflow.Ellipsis)
    }
}

/** In-dialog quality picker. */
@Composable
fun QualityDropdown(labels: List<String>, selected: Int, enabled: Boolean, onPick: (Int) -> Unit) {
    // Only the menu's open state lives here; the selected index stays with the caller and comes
    // back through onPick.
    val open = remember { mutableStateOf(false) }
    Box {
        OutlinedButton(
            onClick = { open.value = true },
            modifier = Modifier.fillMaxWidth().testTag("dl_quality"),
            enabled = enabled,
        ) {
            // Blank labels show as a 1-based "Option n", so a blank label at index 2 reads "Option
            // 3"; an index outside the list shows "—".
            Text(labels.getOrNull(selected)?.ifBlank { "Option ${selected + 1}" } ?: "—",
                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            Text("▾", fontWeight = FontWeight.Bold)
        }
        // Every label is listed with the selected one in bold; choosing one reports its index and
        // closes the menu.
        SolidDropdownMenu(open.value, { open.value = false }) {
            labels.forEachIndexed { i, lbl ->
                DropdownMenuItem(
                    text = {
                        Text(lbl.ifBlank { "Option ${i + 1}" }, fontWeight = if (i == selected) FontWeight.Bold else null)
                    },
                    onClick = { onPick(i); open.value = false },
                )
            }
        }
    }
}

/** Runs the "download anyway" path and reports its outcome. */
internal fun runAnyway(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    ctx: Context,
    req: DownloadPrompt.Request,
    onStarted: (fileName: String, url: String) -> Unit,
    onDismiss: () -> Unit,
    name: MutableState<String>,
) {
    // Same busy guard as the dialog's buttons; a call while another action runs returns without
    // doing anything.
    if (busy.value) return
    busy.value = true
    error.value = null
    scope.launch {
        val outcome = try {
            // The runner gets only the request and the file name, not the selected index or the
            // conversion choice.
            DownloadAnyway.runner(ctx.applicationContext, req, name.value)
        } catch (e: Throwable) {
            DownloadPrompt.Outcome.Failed("Download failed: ${e.message ?: e.javaClass.simpleName}")
        }
        // Cleared before the outcome is handled, so after a failure the dialog is usable again
        // with the error shown.
        busy.value = false
        when (outcome) {
            is DownloadPrompt.Outcome.Started -> {
                Notices.toast(ctx.applicationContext, outcome.message)
                // Same fallback as the Download button: the option at outcome.optionIndex, else
                // the page URL, else an empty string.
                val url = req.options.getOrNull(outcome.optionIndex)?.url ?: (req.pageUrl ?: "")
                onStarted(name.value, url)
                onDismiss()
            }
            is DownloadPrompt.Outcome.Failed -> {
                error.value = outcome.message
                Notices.toast(ctx.applicationContext, outcome.message)
            }
        }
    }
}

/** Plays the chosen quality through [PlayAction]: the error message, or null once the player opened. */
internal fun DownloadPrompt.play(ctx: Context, req: DownloadPrompt.Request, target: DownloadPrompt.PlayTarget, sel: Int, name: String): String? {
    // PlayAction reports failures through a MutableState, so throwaway state holders are made here
    // for the one call.
    val err = mutableStateOf<String?>(null)
    // sel and name are wrapped in new state objects, so any change PlayAction makes to them does
    // not reach the dialog.
    PlayAction(req, target, {}, ctx, mutableIntStateOf(sel), mutableStateOf(name), err).invoke()
    // Only what invoke wrote into err before returning is seen; null means no error was recorded.
    return err.value
}

/** "Open with…": the chooser for the chosen stream (see [VideoOpen.openWith]); the error message, or null. */
internal fun DownloadPrompt.openExternal(ctx: Context, req: DownloadPrompt.Request, target: DownloadPrompt.PlayTarget, name: String): String? =
    runCatching { VideoOpen.openWith(ctx, target.url, req.options.firstOrNull { it.url == target.url }?.mime, name, req.title) }
        .exceptionOrNull()?.let { "Can't open: " + (it.message ?: it.javaClass.simpleName) }
