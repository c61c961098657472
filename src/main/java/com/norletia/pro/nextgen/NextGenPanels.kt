/*
 * Builds the browser's tool panels in Compose: a shared modal bottom-sheet shell with chip and
 * stat-tile helpers, plus a calculator in a floating window and sheets for casting, Data Saver and
 * a per-page privacy overview. The sheet panels read shared singletons through `collectAsState`
 * (`CastController.state`, `DataSaver.snapshot`, `Shield.activeStats`), so they recompose whenever
 * those flows emit. User actions call straight back into those objects, and `NextGen.close()`
 * dismisses the current panel. The calculator keeps its own state in `remember`, evaluates with
 * `CalcEngine` and pushes finished sums to `CalcHistory`.
 */
package com.norletia.pro.nextgen

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Button
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.openWebsitePrivacy
import com.norletia.pro.browser.activePageTitle
import com.norletia.pro.browser.activePageUrl
import com.norletia.pro.calc.CalcEngine
import com.norletia.pro.calc.CalcHistory
import com.norletia.pro.calc.CalcHistoryPane
import com.norletia.pro.calc.CalcMemory
import com.norletia.pro.calc.UnitConverterPane
import com.norletia.pro.cast.CastController
import com.norletia.pro.datasaver.DataSaver
import com.norletia.pro.datasaver.DataSaverLedger
import com.norletia.pro.datasaver.DataSaverMode
import com.norletia.pro.media.MediaActions
import com.norletia.pro.shield.Shield
import com.norletia.pro.ui.components.FloatingToolWindow
import com.norletia.pro.ui.overlay.ModalBottomSheet
import com.norletia.pro.ui.theme.Frost
import com.norletia.pro.ui.theme.Glass
import java.net.URI
import java.util.Locale

/* ─────────── shared sheet shell ─────────── */

val PanelInk = Color(0xFF111418)
/**
 * Secondary text colour for subtitles, hints and the faded text of disabled chips.
 */
val PanelMuted = Color(0xFF4A5260)
val PanelNavy = Color(0xFF0A1F3D)

/**
 * Shared shell for every sheet panel: a title, an optional subtitle and a 10dp gap, then the
 * caller's content. `onDismiss` defaults to an empty lambda, so a caller that omits it gets no
 * callback when the sheet asks to close.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun NgSheet(
    title: String,
    subtitle: String? = null,
    onDismiss: () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    // `skipPartiallyExpanded = true` opens the sheet fully, with no half-height resting state.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp),
        containerColor = Glass.container,
        contentColor = PanelInk,
    ) {
        // The horizontal and bottom padding come before `navigationBarsPadding`, so the inset is
        // added on top of the 18dp margin and content stays above the system navigation bar.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp)
                .padding(bottom = 18.dp)
                .navigationBarsPadding(),
        ) {
            Text(title, color = PanelInk, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            // With no subtitle the row is left out entirely rather than drawn blank, so the gap
            // under the title stays the same.
            if (subtitle != null) {
                Text(subtitle, color = PanelMuted, fontSize = 12.sp)
            }
            Spacer(Modifier.height(10.dp))
            // The content runs in this Column's ColumnScope, so panels can use `weight` and
            // vertical stacking directly.
            content()
        }
    }
}

/**
 * Pill-shaped toggle. The colour cases are checked in order, so `selected` wins over `enabled`: a
 * selected but disabled chip still shows the accent fill, although `clickable(enabled = false)`
 * still blocks its taps.
 */
@Composable
internal fun NgChip(text: String, selected: Boolean = false, enabled: Boolean = true, onClick: () -> Unit) {
    val (bg, fg) = when {
        selected -> Glass.accent to Color.White
        enabled -> Color.White.copy(alpha = 0.75f) to PanelInk
        else -> Color.White.copy(alpha = 0.75f) to PanelMuted.copy(alpha = 0.5f)
    }
    Text(
        text,
        Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(bg)
            .border(1.dp, if (selected) Color.Transparent else Glass.hairline, RoundedCornerShape(16.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        color = fg,
        fontSize = 13.sp,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
    )
}

/**
 * Small card with a big value above a centred label. The caller's modifier is applied first, so a
 * `weight(1f)` passed from a Row splits the width before the card styling is added.
 */
@Composable
fun StatTile(label: String, value: String, modifier: Modifier = Modifier) {
    Column(
        modifier
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White.copy(alpha = 0.8f))
            .border(1.dp, Glass.hairline, RoundedCornerShape(14.dp))
            .padding(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(value, color = PanelInk, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(label, color = PanelMuted, fontSize = 11.sp, textAlign = TextAlign.Center)
    }
}

/* ─────────── Calculator (keypad · unit conversion · history) ─────────── */

/** In-panel maths brain: history / units / the full scientific keypad. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CalculatorPanel() {
    // Text typed so far. It is replaced by the formatted answer after "=", so a new sum can
    // continue from the last result.
    var expr by remember { mutableStateOf("") }
    // Holds either the last answer or an error message, and is cleared by most key presses (see
    // `press`).
    var result by remember { mutableStateOf("") }
    var degrees by remember { mutableStateOf(true) }
    // Kept across recompositions. `memShown` only decides whether the "M =" line is drawn,
    // separately from whether memory holds a value.
    val memory = remember { CalcMemory() }
    var memShown by remember { mutableStateOf(false) }
    // The engine takes the angle mode when it is built, so toggling DEG/RAD builds a new engine
    // rather than changing the old one.
    val engine = remember(degrees) { CalcEngine(degrees) }
    // Live hint, recomputed on each edit or mode change. A failed parse gives null from
    // `tryFormat`, which becomes "" here, so a half-typed expression such as "2+" shows no hint.
    val preview = remember(expr, degrees) {
        if (expr.isBlank()) "" else engine.tryFormat(expr).orEmpty()
    }

    // Every key except "=", "MC", "M+" and "M−" clears `result`. So after 2+3= shows "5", pressing
    // "+" drops the result and the live preview returns. "MR" also clears it.
    fun press(key: String) {
        if (key != "=" && key !in setOf("MC", "M+", "M−")) result = ""
        when (key) {
            "C" -> { expr = ""; result = "" }
            "⌫" -> expr = expr.dropLast(1)
            "=" -> result = try {
                val before = expr
                val v = CalcEngine.format(engine.evaluate(expr))
                expr = v
                CalcHistory.add("$before = $v")
                v
            } catch (e: Exception) { e.message ?: "Error" }
            "MC" -> { memory.clear(); memShown = false }
            "MR" -> if (memory.hasValue) expr += CalcEngine.format(memory.recall())
            "M+" -> if (engine.tryFormat(expr) != null) { memory.add(engine.evaluate(expr)); memShown = true }
            "M−" -> if (engine.tryFormat(expr) != null) { memory.subtract(engine.evaluate(expr)); memShown = true }
            "sin", "cos", "tan", "log", "ln" -> expr += "$key("
            "√" -> expr += "√("
            "x\u02b8" -> expr += "^"
            else -> expr += key
        }
    }

    // Title shows the current angle mode. Closing the window goes through `NextGen.close()` rather
    // than local state.
    FloatingToolWindow(
        id = "calculator",
        title = "Calculator · ${if (degrees) "DEG" else "RAD"}",
        onClose = { NextGen.close() },
    ) {
        // Remembered inside the window content, so the tab choice belongs to this window's
        // composition.
        var tab by remember { mutableStateOf(0) } // 0 calc · 1 units · 2 history

        Row(
            Modifier.fillMaxWidth().padding(bottom = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // One chip per tab. The list index is the tab number tested below.
            listOf("Calculator", "Units", "History").forEachIndexed { index, it ->
                FilterChip(
                    selected = tab == index,
                    onClick = ngCalcTab@{ tab = index },
                    label = {
                        Text(
                            it,
                            fontSize = 11.sp,
                        )
                    },
                )
            }
        }

        if (tab == 1) {
            UnitConverterPane()
        } else if (tab == 2) {
            // Picking a history entry loads it into the expression and switches back to the keypad
            // tab. `result` is not cleared here.
            CalcHistoryPane(onPick = ngCalcHistPick@{ expr = it; tab = 0 })
        } else {

        // Display: memory indicator, then the live expression plus the result
        // hint (hidden while it would just echo the expression).
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0xFF15191F))
                .padding(14.dp),
            horizontalAlignment = Alignment.End,
        ) {
            // The memory line appears only after M+ or M− and disappears on MC. Recalling with MR
            // alone does not show it.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start) {
                if (memShown && memory.hasValue) Text(
                    "M = ${CalcEngine.format(memory.recall())}",
                    color = Color(0xFF9FB3C8), fontSize = 12.sp,
                )
            }
            // A blank expression shows "0", and long input is cut to two lines with an ellipsis.
            Text(
                expr.ifBlank { "0" }, color = Color.White, fontSize = 26.sp,
                fontFamily = FontFamily.Monospace, maxLines = 2, overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.End,
            )
            Text(
                when {
                    // The result stays set until the expression is edited or cleared. It is hidden while it equals the expression,
                    // which is the case straight after "=". The live preview shows only while
                    // there is no result, so after 2+3= the display shows "5" with no hint until
                    // more is typed.
                    result.isNotBlank() && result != expr -> result
                    // Because `result` is checked first, an error message from a failed "=" stays
                    // visible instead of the preview until the next edit.
                    result.isBlank() && preview.isNotBlank() -> "= $preview"
                    else -> ""
                },
                color = Color(0xFF7FD1B9), fontSize = 16.sp, fontFamily = FontFamily.Monospace,
            )
        }
        Spacer(Modifier.height(10.dp))

        // Scientific keypad, memory keys first.
        val keys = listOf(
            listOf("MC", "MR", "M+", "M−", if (degrees) "DEG" else "RAD"),
            listOf("sin", "cos", "tan", "log", "ln"),
            listOf("√", "x\u02b8", "(", ")", "π"),
            listOf("7", "8", "9", "÷", "⌫"),
            listOf("4", "5", "6", "×", "C"),
            listOf("1", "2", "3", "−", "%"),
            listOf("0", "00", ".", "+", "="),
        )
        // Seven rows of five keys, each key weighted equally so a row fills the width.
        keys.forEach ngKeysForEach@{ row ->
            Row(
                Modifier.fillMaxWidth().padding(vertical = 3.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { key ->
                    val operator = key in setOf("÷", "×", "−", "+", "=", "%", "^")
                    // Marks keys drawn as function keys: any multi-character label except "00"
                    // (sin, MC, DEG, xʸ) plus the single-symbol keys listed. "⌫" is one character
                    // and not listed, so it stays white.
                    val modifier = (key.length > 1 && key != "00") || key in setOf("√", "π", "(", ")", "x\u02b8")
                    // Colour priority: "=" takes the accent, then operators (including "%"), then
                    // function keys, then digits on white.
                    val bg = when {
                        key == "=" -> Glass.accent
                        operator -> Color(0xFFE3E8F0)
                        modifier -> Color(0xFFF0F2F6)
                        else -> Color.White
                    }
                    // The DEG/RAD key never reaches `press`: it flips `degrees`, which rebuilds
                    // the engine and relabels the key and the window title.
                    Box(
                        Modifier
                            .weight(1f)
                            .height(46.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(bg)
                            .border(1.dp, Glass.hairline, RoundedCornerShape(12.dp))
                            .clickable(onClick = ngKeysClickable@{
                                // The DEG/RAD key toggles the angle mode.
                                if (key == "DEG" || key == "RAD") degrees = !degrees else press(key)
                            }),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Labels longer than two characters (sin, DEG, MC…) use a smaller font so
                        // they fit the key.
                        Text(
                            key, color = if (key == "=") Color.White else PanelInk,
                            fontSize = if (key.length > 2) 13.sp else 17.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        }
        } // end else-if (calculator tab)
    }
}

/* ─────────── Cast panel ─────────── */

@Composable
fun CastPanel(state: BrowserUiState, vm: BrowserViewModel) {
    // Captured once here so both the discovery effect and the "Search again" button pass the same
    // context.
    val context = LocalContext.current
    // Device discovery runs only while the panel is open.
    DisposableEffect(Unit) {
        // A failure to start discovery is swallowed, and the UI then follows whatever
        // `cast.available` and `cast.error` report. Discovery stops when the panel leaves
        // composition.
        runCatching { CastController.startDiscovery(context) }
        onDispose ngFabDispose@{ runCatching { CastController.stopDiscovery() } }
    }
    val cast by CastController.state.collectAsState()
    // Use the picked item if present, else the main video's playable or first downloadable source.
    val target = NextGen.castTarget ?: run {
        val main = state.mainVideo ?: return@run null
        val source = main.playable ?: main.downloadable.firstOrNull()
        source?.let {
            NextGen.CastTarget(
                it.url,
                main.title.ifBlank { vm.activePageTitle() },
                MediaActions.mimeFor(it.url, it.format, it.mime),
            )
        }
    }

    // Once connected, the subtitle names the device instead of the generic hint.
    NgSheet(
        "Cast",
        subtitle = cast.connectedTo?.let { "Connected to $it" }
            ?: "Google Cast · Chromecast & Cast-enabled TVs on this Wi-Fi",
    ) {
        // Three exclusive states follow: casting unavailable (show the reason), available but not
        // connected (device list or spinner), and connected (playback controls).
        if (!cast.available) {
            Text(
                cast.unavailableReason ?: "Casting is not available on this device.",
                color = PanelMuted, fontSize = 13.sp,
            )
        } else if (cast.connectedTo == null) {
            if (cast.devices.isEmpty()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "Searching for casting devices… (same Wi-Fi network needed)",
                        color = PanelMuted, fontSize = 13.sp,
                    )
                }
            } else {
                // Tapping a row connects by device id. `cast.connecting` is a single flag, so
                // while it is true every row reads "Connecting…", not only the tapped one.
                cast.devices.forEach ngDevicesForEach@{ device ->
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 3.dp)
                            .clip(RoundedCornerShape(12.dp)).background(Color.White.copy(alpha = 0.8f))
                            .clickable(onClick = ngDevicesClickable@{ CastController.connect(device.id) }).padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // TV glyph.
                        Text("\uD83D\uDCFA", color = Color.Unspecified, fontSize = 20.sp)
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Text(device.name, color = PanelInk, fontWeight = FontWeight.SemiBold)
                            if (device.description.isNotBlank()) {
                                Text(device.description, color = PanelMuted, fontSize = 11.sp)
                            }
                        }
                        Text(
                            if (cast.connecting) "Connecting…" else "Connect",
                            color = Glass.accent, fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        } else {
            Text("Connected to ${cast.connectedTo}", color = Frost.popInk, fontWeight = FontWeight.SemiBold)
            cast.mediaTitle?.let {
                Text("Now casting: $it", color = PanelMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Spacer(Modifier.height(8.dp))
            // Sends the resolved URL, title and MIME type to the connected device. With no target,
            // only the hint text is shown.
            if (target != null) {
                Button(onClick = ngCastTarget@{ CastController.castMedia(target.url, target.title, target.mime) }, modifier = Modifier.fillMaxWidth()) {
                    Text("Cast ${target.title}")
                }
            } else {
                Text(
                    "No castable media on this page. Open a page with a video, or pick one from the media panel.",
                    color = PanelMuted, fontSize = 12.sp,
                )
            }
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The label and the action both follow `cast.playing`, so the chip toggles between
                // pause and play.
                NgChip(
                    if (cast.playing) "\u23F8 Pause" else "\u25B6 Play",
                    onClick = ngCastPlayToggle@{ if (cast.playing) CastController.pause() else CastController.play() },
                )
                NgChip("\u23F9 Stop", onClick = ngChip@{ CastController.stop() })
                // Disconnecting also closes the panel through `NextGen.close()`.
                NgChip("Disconnect", onClick = ngCastDisconnect@{ CastController.disconnect(); NextGen.close() })
            }
            Spacer(Modifier.height(6.dp))
            Text("Volume", color = PanelMuted, fontSize = 12.sp)
            // The Slider keeps its default 0–1 range, so the volume is moved between Double and
            // Float within that range.
            Slider(value = cast.volume.toFloat(), onValueChange = ngPanelsOnValueChange@{ CastController.setVolume(it.toDouble()) })
        }
        // Shown below every state, including the unavailable one.
        cast.error?.let {
            Text(it, color = Color(0xFFC62828), fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "Only media the site serves as a normal video/audio URL can be cast. Protected (DRM) streams cannot.",
            color = PanelMuted, fontSize = 11.sp,
        )
        // Starts discovery again without stopping it first, and failures are swallowed as they are
        // on open.
        TextButton(onClick = ngPanelsTextButton@{ runCatching { CastController.startDiscovery(context) } }) {
            Text("Search again")
        }
    }
}

/* ─────────── Data Saver panel ─────────── */

@Composable
fun DataSaverPanel(vm: BrowserViewModel) {
    // Live Data Saver state. The mode chips, the stats and the exemption switch all read this one
    // snapshot.
    val snap by DataSaver.snapshot.collectAsState()
    val host = remember {
        runCatching { URI(vm.activePageUrl()).host }.getOrNull()?.lowercase()?.removePrefix("www.").orEmpty()
    }
    // Asks for fresh usage figures once, each time the panel opens.
    LaunchedEffect(Unit) { DataSaver.refreshUsage() }

    NgSheet(
        "Data Saver",
        subtitle = "Runs on this phone only — no proxy, no server",
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip per mode, in enum order. The chip matching `snap.mode` is selected.
            DataSaverMode.entries.forEach { mode ->
                NgChip(mode.label, snap.mode == mode, onClick = ngPanelsOnClick@{ DataSaver.changeMode(mode) })
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(
            when (snap.mode) {
                DataSaverMode.OFF -> "Off — pages load normally."
                DataSaverMode.SMART ->
                    "Smart — blocks third-party images/media/fonts, pauses autoplay video, lazy-loads images."
                DataSaverMode.EXTREME ->
                    "Extreme — blocks all images, fonts and video/audio files, prefers cached pages, disables animations."
            },
            color = PanelMuted, fontSize = 12.sp,
        )
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            StatTile("Data Saved Today", DataSaverLedger.mb(snap.savedBytes), Modifier.weight(1f))
            // Formats in Locale.US with no decimals, and "%%" prints a literal percent sign, so
            // 37.6 shows as "38 %".
            StatTile("Estimated saving", String.format(Locale.US, "%.0f %%", snap.percent), Modifier.weight(1f))
            StatTile("App data used today", DataSaverLedger.mb(snap.usedBytes), Modifier.weight(1f))
        }
        // The clause about files with no size is added only when at least one such file was
        // blocked.
        Text(
            "${snap.measured} blocked files measured" +
                (if (snap.unmeasured > 0) " · ${snap.unmeasured} blocked without a published size (not counted)" else ""),
            color = PanelMuted, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp),
        )
        // The per-site switch appears only when the page has a readable host.
        if (host.isNotBlank()) {
            Row(
                Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Data Saver on $host", modifier = Modifier.weight(1f), fontSize = 14.sp)
                // The switch reads "on" when the host is not exempt, so turning it off calls
                // `setExempt(host, true)`.
                Switch(
                    checked = host !in snap.exempt,
                    onCheckedChange = ngPanelsSwitch@{ DataSaver.setExempt(host, !it) },
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "How this is measured: when Data Saver blocks an image, font or media file, the app " +
                "sends one tiny HEAD request to read its real size (Content-Length) and adds that to " +
                "\"Data saved\" (up to 12 probes per page; files that report no size are counted but add 0 MB). " +
                "\"Used\" is the data this app actually received today (Android TrafficStats for the app). " +
                "Estimated saved % = saved ÷ (saved + used). Ads/trackers blocked by Shield are not probed " +
                "(privacy) and are not included. Everything runs on this phone; no proxy server is used.",
            color = PanelMuted, fontSize = 11.sp,
        )
    }
}

/* ─────────── Privacy overview panel ─────────── */

@Composable
fun PrivacyPanel(state: BrowserUiState, vm: BrowserViewModel) {
    // Request and blocking counters from Shield, collected so the tiles update as the page loads.
    val stats by Shield.activeStats.collectAsState()
    val url = vm.activePageUrl()
    // Unlike the Data Saver panel, this host is neither lowercased nor remembered, and it is
    // worked out again on each recomposition.
    val host = runCatching { URI(url).host }.getOrNull()?.removePrefix("www.").orEmpty()

    NgSheet("Privacy overview", subtitle = host.ifBlank { "Open a website to see its privacy details" }) {
        if (host.isBlank()) {
            Text("No website open.", color = PanelMuted)
            // Ends the sheet content early, so none of the stats below are drawn when no website
            // is open.
            return@NgSheet
        }
        val https = url.startsWith("https://")
        Text(
            if (https) "🔒 Connection encrypted (HTTPS)" else "⚠ Connection NOT encrypted (HTTP)",
            color = if (https) Color(0xFF1B7F3B) else Color(0xFFC62828),
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            StatTile("Requests", stats.requests.toString(), Modifier.weight(1f))
            StatTile("Third-party requests", stats.thirdPartyRequests.toString(), Modifier.weight(1f))
            // Counts distinct third-party hosts (the collection's size), not requests.
            StatTile("Third-party sites", stats.thirdPartyHosts.size.toString(), Modifier.weight(1f))
        }
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            StatTile("Trackers blocked", stats.trackers.toString(), Modifier.weight(1f))
            StatTile("Ads blocked", stats.ads.toString(), Modifier.weight(1f))
            StatTile("Popups blocked", stats.popups.toString(), Modifier.weight(1f))
        }
        // The Data Saver count is added in brackets only when it is above zero.
        Text(
            "Blocked resources: ${stats.blockedResources}" +
                (if (stats.dataSaverBlocked > 0) " (+${stats.dataSaverBlocked} by Data Saver)" else ""),
            color = PanelMuted, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp),
        )
        if (stats.trackerHosts.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Text("Tracker domains seen", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // Lists at most 15 tracker hosts, with no marker when more exist.
            Text(stats.trackerHosts.take(15).joinToString(", "), color = PanelMuted, fontSize = 12.sp)
        }
        if (stats.thirdPartyHosts.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Text("Third-party domains contacted", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // Lists up to 20 hosts and adds " …" when there are more.
            Text(
                stats.thirdPartyHosts.take(20).joinToString(", ") +
                    if (stats.thirdPartyHosts.size > 20) " …" else "",
                color = PanelMuted, fontSize = 12.sp,
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "Counts are real requests seen by the browser for this page since it loaded " +
                "(no score is invented). Requests made from inside service workers may not be visible.",
            color = PanelMuted, fontSize = 11.sp,
        )
        // Hands off to the view model's site privacy controls. This sheet does not close itself
        // here.
        TextButton(onClick = ngFabPrivacyPanel@{ vm.openWebsitePrivacy() }) { Text("Privacy controls for this site…") }
    }
}
