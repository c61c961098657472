/*
 * Draws the browser's overlay layer on top of the page: at most one tool panel chosen by
 * NextGen.panel, the floating Ask button, a download confirmation, the converter and download
 * prompt hosts, and a link context menu. Which pieces appear is decided by reading shared fields
 * on NextGen and DownloadPrompt, and each dialog closes by clearing its field. While the overlays
 * are composed they also install NextGen.dispatch, so quick actions run against the current view
 * model. The offline banner and crash card draw from the state flows of NetworkMonitor and
 * CrashReporter.
 */
package com.norletia.pro.nextgen

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.downloadLink
import com.norletia.pro.browser.onDownloadEnqueued
import com.norletia.pro.convert.ConverterHost
import com.norletia.pro.diagnostics.CrashReporter
import com.norletia.pro.downloads.NorletiaDownloads
import com.norletia.pro.downloads.DownloadPrompt
import com.norletia.pro.downloads.DownloadPromptHost
import com.norletia.pro.media.MediaActions
import com.norletia.pro.tools.ProToolsPanel
import com.norletia.pro.ui.overlay.AlertDialog
import com.norletia.pro.ui.theme.ActiveTrendingTheme
import com.norletia.pro.ui.theme.NorletiaLogo

/** NorleTia NextGen overlays (tools, converter, downloads) + small shared UI bits. */
@Composable
fun NextGenOverlays(state: BrowserUiState, vm: BrowserViewModel) {
    // Each panel value maps to exactly one composable, and the else branch, which covers NONE,
    // draws no panel at all.
    when (NextGen.panel) {
        NextGen.Panel.CALCULATOR -> CalculatorPanel()
        NextGen.Panel.PRO_TOOLS -> ProToolsPanel(vm)
        NextGen.Panel.CAST -> CastPanel(state, vm)
        NextGen.Panel.DATA_SAVER -> DataSaverPanel(vm)
        NextGen.Panel.PRIVACY -> PrivacyPanel(state, vm)
        NextGen.Panel.ASK -> AskPanel(state, vm)
        NextGen.Panel.ANSWER -> NorleTiaAnswerPanel(state, vm)
        NextGen.Panel.MINI_APPS -> MiniAppsPanel(state, vm)
        NextGen.Panel.RESEARCH -> ResearchPanel(state, vm)
        NextGen.Panel.QUICK_ACTIONS -> QuickActionsEditor()
        NextGen.Panel.TRACKED_PRICES -> TrackedPricesPanel(vm)
        NextGen.Panel.TRANSLATE_SELECTION -> TranslateSelectionPanel(state, vm)
        else -> Unit
    }

    // The host's quick actions (home row, menu) run from here while the overlays are up.
    val ctx = LocalContext.current
    // The effect is keyed on vm, so a new view model disposes the old dispatch lambda and installs
    // a fresh one. Clearing dispatch on dispose means quick actions stop reaching this view model
    // once the overlays leave composition.
    DisposableEffect(vm) {
        NextGen.dispatch = { qa -> runQuickAction(qa, vm, ctx) }
        onDispose { NextGen.dispatch = null }
    }
    // The floating "Ask NorleTia" button, while the setting is on and no panel is open.
    if (NextGen.askFab && NextGen.panel == NextGen.Panel.NONE) {
        // The full-size Box only gives the button an area to align to its bottom-end corner.
        // navigationBarsPadding lifts it above the system navigation bar before the fixed end and
        // bottom offsets apply.
        Box(Modifier.fillMaxSize()) {
            AskNorleTiaFab(Modifier.align(Alignment.BottomEnd).navigationBarsPadding().padding(end = 14.dp, bottom = 84.dp))
        }
    }

    // The dialog shows while pendingDownload is non-null. Confirm clears the field before calling
    // start(). The size part is added only when size is above zero, so a size of 2048 gives the
    // name, a dot and formatBytes(2048), while a size of 0 shows the name alone.
    NextGen.pendingDownload?.let { pend ->
        AlertDialog(
            onDismissRequest = { NextGen.pendingDownload = null },
            confirmButton = {
                TextButton(onClick = { NextGen.pendingDownload = null; pend.start() }) { Text("Download") }
            },
            dismissButton = {
                TextButton(onClick = { NextGen.pendingDownload = null }) { Text("Cancel") }
            },
            title = { Text("Download") },
            text = {
                Text(
                    pend.name +
                        (if (pend.size > 0) " · ${NorletiaDownloads.formatBytes(pend.size)}" else "") +
                        "\nSaved to Download/NorletiaPro",
                )
            },
        )
    }

    ConverterHost()
    // After the prompt enqueues a download, its callback hands the url and referrer to
    // vm.onDownloadEnqueued.
    DownloadPromptHost("main") { url, ref -> vm.onDownloadEnqueued(url, ref) }

    // linkMenu is destructured into the link and the page it came from, and the menu shows only
    // while it is non-null.
    DownloadPrompt.linkMenu?.let { (link, page) -> LinkMenu(link, page, vm) }
}

@Composable
private fun LinkMenu(link: String, page: String, vm: BrowserViewModel) {
    val ctx = LocalContext.current
    // The confirm slot is left empty because every action is a button in the text column.
    AlertDialog(
        onDismissRequest = { closeLinkMenu() },
        confirmButton = {},
        dismissButton = { TextButton(onClick = { closeLinkMenu() }) { Text("Close") } },
        title = { Text(link, fontSize = 14.sp, overflow = TextOverflow.Ellipsis, maxLines = 3) },
        text = {
            Column {
                // Open and Share are offered only for links starting with "http", which also
                // matches "https". Copy is offered for any link.
                if (link.startsWith("http")) {
                    TextButton(onClick = { closeLinkMenu(); vm.openUrlInNewTab(link) }) { Text("Open in new tab") }
                }
                TextButton(onClick = {
                    closeLinkMenu()
                    com.norletia.pro.media.MediaActions.copy(ctx, link)
                    vm.toast("Link copied")
                }) { Text("Copy link") }
                if (link.startsWith("http")) {
                    TextButton(onClick = { closeLinkMenu(); MediaActions.share(ctx, link, link) }) { Text("Share") }
                }
                // Download passes both link and page to vm.downloadLink, and unlike the other
                // actions it does not clear linkMenu here.
                TextButton(onClick = { vm.downloadLink(link, page) }) { Text("Download") }
            }
        },
    )
}

/**
 * Setting linkMenu to null is what hides the dialog, since NextGenOverlays draws LinkMenu only
 * while it is non-null.
 */
private fun closeLinkMenu() { DownloadPrompt.linkMenu = null }

/** "Ask NorleTia" button that opens the answer panel. */
@Composable
fun AskNorleTiaFab(modifier: Modifier = Modifier) {
    val pal = ActiveTrendingTheme.palette
    // The same 18.dp shape is given to shadow, clip and border so their corners line up. Tapping
    // the button opens the ANSWER panel directly, as open() routes no Ask, Answer or Research.
    Row(
        modifier
            .shadow(6.dp, RoundedCornerShape(18.dp))
            .clip(RoundedCornerShape(18.dp))
            .background(Brush.horizontalGradient(listOf(pal.deep, pal.primary)))
            .border(1.dp, Color.White.copy(alpha = 0.45f), RoundedCornerShape(18.dp))
            .clickable { NextGen.panel = NextGen.Panel.ANSWER }
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The logo gets its own 4.dp corner clip inside the 18.dp pill.
        NorletiaLogo("NorleTia", Modifier.size(16.dp).clip(RoundedCornerShape(4.dp)))
        Spacer(Modifier.width(5.dp))
        Text("Ask NorleTia", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Slim "no internet" banner. */
@Composable
fun OfflineBanner(modifier: Modifier = Modifier) {
    // collectAsState reads the StateFlow's current value first and recomposes on every change.
    val online by NetworkMonitor.online.collectAsState()
    // AnimatedVisibility animates the banner in when online turns false and out again when it
    // turns true.
    AnimatedVisibility(visible = !online, modifier = modifier) {
        Row(
            Modifier.fillMaxWidth().background(Color(0xFF3A2A00)).padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the text take all of the row's width.
            Text(
                "No internet connection",
                color = Color(0xFFFFD479),
                fontSize = 12.sp,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/** Card about the last crash, with share and dismiss actions. */
@Composable
fun CrashReportCard(modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val crash by CrashReporter.pending.collectAsState()
    // When no crash is pending, the function returns before drawing anything.
    val file = crash ?: return
    // Prefixes are tested in order and the first match wins, so "native_crash_x" reads as a page
    // engine crash. Any name matching none of the prefixes gets the generic message.
    val kind = when {
        file.name.startsWith("anr") -> "App froze (not responding) last time"
        file.name.startsWith("native_crash") -> "Page engine crashed last time"
        file.name.startsWith("renderer") -> "A heavy page crashed the page engine — recovered"
        file.name.startsWith("low_memory") -> "App was closed by Android (low memory) last time"
        else -> "App crashed last time"
    }
    // The outer padding acts as a margin around the tinted rounded background, and the inner
    // padding spaces the content within it.
    Row(
        modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp)
            .background(Color(0xF2FFF4E5), RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("⚠ $kind", Modifier.weight(1f), color = Color(0xFF3A2A00), fontSize = 12.sp)
        // Both buttons pass the context to CrashReporter, which handles sharing and dismissing the
        // report.
        TextButton(onClick = { CrashReporter.share(ctx) }) { Text("Share", fontSize = 12.sp) }
        TextButton(onClick = { CrashReporter.dismiss(ctx) }) { Text("Dismiss", fontSize = 12.sp) }
    }
}
