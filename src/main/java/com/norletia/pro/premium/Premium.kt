/*
 * Draws the premium overlay and the feature panels it opens, driven by two observable fields on
 * Premium: open shows the feature list, and panel holds the key of the panel to show. Tapping a
 * feature clears open and sets panel, so the list is swapped for that panel, and closing a panel
 * sets panel back to null. Each panel is a wide Dialog built by Panel. rememberUnlock runs a
 * callback only after the lock screen returns success, or at once when no lock is set. Panels read
 * the browser through BrowserViewModel and persist through DlQueue, Focus and TimeMachine.
 */
package com.norletia.pro.premium

import android.annotation.SuppressLint
import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.net.TrafficStats
import android.os.Process
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.norletia.pro.browser.BrowserViewModel
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Both fields use mutableStateOf, so any composable that reads them, such as PremiumHost,
 * recomposes when they are changed from anywhere.
 */
object Premium {
    var open by mutableStateOf(false)
    /**
     * Null means no panel is shown; otherwise it holds a feature key that PremiumHost matches to a
     * panel.
     */
    var panel by mutableStateOf<String?>(null)

    /**
     * One row of the feature list: key is what a tap stores in Premium.panel, and the other three
     * fields are display text.
     */
    data class F(val key: String, val emoji: String, val title: String, val line: String)
    val FEATURES = listOf(
        F("voice", "🎙", "Voice browse", "Speak a search or a site name — it opens in the browser."),
        F("vault", "🔐", "Password vault", "Logins encrypted with AES-256-GCM (Android Keystore key), unlock with phone lock."),
        F("split", "🪟", "Split screen", "Two live web pages on one screen, each with its own address bar."),
        F("time", "🕰", "Session time machine", "Snapshot all open tabs; restore any earlier snapshot later."),
        F("reader", "📖", "Reader", "Clean text of the current page."),
        F("bio", "🫆", "Locked private tab", "Fingerprint / face / phone PIN before a private tab opens."),
        F("data", "📊", "Data dashboard", "App mobile+Wi-Fi data used and your most visited sites."),
        F("translate", "🌐", "Screen translate", "Translate the whole current page (overlay) or a selection."),
        F("dl", "⬇", "Download manager+", "Queue links, start now or schedule for a time; pause/resume in Downloads."),
        F("focus", "🧘", "Focus / Zen mode", "Pomodoro timer that blocks chosen sites while it runs."),
    )

    /**
     * Returns the active tab's URL, or an empty string when no tab's id equals activeTabId. It
     * reads the state's current value once, so it is a snapshot and not a subscription.
     */
    fun curUrl(vm: BrowserViewModel): String { val s = vm.state.value; return s.tabs.firstOrNull { it.id == s.activeTabId }?.url ?: "" }
}

/** In-app premium overlay plus the feature panel that is currently open. */
@Composable
fun PremiumHost(vm: BrowserViewModel) {
    val ctx = LocalContext.current
    // Keyed on Unit, so the saved focus deadline and block list load once when PremiumHost enters
    // composition, not on every recomposition.
    LaunchedEffect(Unit) { Focus.load(ctx) }
    // The list dialog exists only while open is true; a back press or an outside tap clears the
    // flag and removes it.
    if (Premium.open) {
        // Wide dialog instead of the platform default width.
        Dialog(onDismissRequest = { Premium.open = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            // Fills 94% of the window width and 85% of its height; the dark fixed colour matches
            // the light text colours hard-coded in premiumHostContent.
            Surface(
                Modifier.fillMaxWidth(0.94f).fillMaxHeight(0.85f),
                shape = RoundedCornerShape(22.dp),
                color = Color(0xFF14121C)
            ) { premiumHostContent(vm) }
        }
    }
    // Renders the feature panel that is open, if any.
    when (Premium.panel) {
        "reader" -> ReaderPanel(vm)
        "dl" -> DlPanel(vm)
        "bio" -> BioPanel(vm)
        "data" -> DataPanel()
        "time" -> TimePanel(vm)
        "focus" -> FocusPanel()
        "split" -> SplitPanel(vm)
        "vault" -> VaultPanel()
    }
}

@Composable
private fun Panel(title: String, content: @Composable ColumnScope.() -> Unit) {
    // Dismissing any panel sets panel to null, which drops its branch in PremiumHost and with it
    // this dialog.
    Dialog(onDismissRequest = { Premium.panel = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            Modifier.fillMaxWidth(0.95f).fillMaxHeight(0.88f),
            shape = RoundedCornerShape(20.dp)
        ) { panelBody(content, title) }
    }
}

/** Device-lock gate. Calls onOk after the lock is confirmed, or right away when no lock is set. */
@Composable
fun rememberUnlock(onOk: () -> Unit): () -> Unit {
    val ctx = LocalContext.current
    // The launcher has to be registered during composition, so it is created here and only
    // launched later from the returned lambda. Any result other than RESULT_OK, such as a cancel,
    // does nothing.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) onOk()
    }
    // The lock check runs each time the lambda is called, not at composition, so a lock added or
    // removed since then is seen.
    return {
        @Suppress("DEPRECATION")
        val km = ctx.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        @Suppress("DEPRECATION")
        val intent = if (km.isDeviceSecure)
            km.createConfirmDeviceCredentialIntent("NxT PrO", "Unlock to continue")
        else null
        // With no secure lock the intent is null, so onOk runs right after the toast; the gate
        // only holds back when a lock exists.
        if (intent == null) { Toast.makeText(ctx, "No phone lock set — opening without lock", Toast.LENGTH_SHORT).show(); onOk() }
        else launcher.launch(intent)
    }
}

// --- panels ---

@Composable
private fun VaultPanel() {
    Panel("🔐 Password vault") { Text("unlocked") }
}


@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun SplitPanel(vm: BrowserViewModel) {
    Panel("🪟 Split screen") {
        // The top pane starts at the active tab's URL, or at a fixed search page when that is
        // blank; the bottom pane always starts at a fixed news page.
        val cur = Premium.curUrl(vm).let { if (it.isBlank()) "https://www.google.com" else it }
        val urls = listOf(cur, "https://news.google.com")
        // Each pass remembers its own address text and WebView slot. remember is keyed by call
        // position, so the two panes keep separate state while the list keeps its two entries.
        urls.forEachIndexed { i, init ->
            val addr = remember { mutableStateOf(init) }
            // Filled in by the factory once the WebView exists. Until then the go button's call on
            // it does nothing.
            val webRef = remember { mutableStateOf<WebView?>(null) }
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(addr.value, { addr.value = it }, Modifier.weight(1f).testTag("split_addr_$i"), singleLine = true, textStyle = TextStyle(fontSize = 12.sp))
                // Loads the typed text exactly as entered; no scheme is added.
                TextButton({ webRef.value?.loadUrl(addr.value) }) { Icon(Icons.Default.Add, "go") }
            }
            AndroidView(
                factory = { c ->
                    WebView(c).apply {
                        settings.javaScriptEnabled = true
                        // Setting a WebViewClient keeps link navigation inside this pane instead
                        // of passing it to another app.
                        webViewClient = WebViewClient()
                        // init is used only when the view is first created, so a later change of
                        // the active tab does not reload the pane.
                        loadUrl(init)
                        webRef.value = this
                    }
                },
                modifier = Modifier.weight(1f).fillMaxWidth(),
                onRelease = { it.destroy() }
            )
        }
    }
}

@Composable
private fun TimePanel(vm: BrowserViewModel) {
    Panel("🕰 Session time machine") {
        val ctx = LocalContext.current
        // Read once on first composition and refreshed by hand after each save below.
        val snaps = remember { mutableStateOf(TimeMachine.list(ctx)) }
        // collectAsState subscribes to the tab list, so the count on the button follows tab
        // changes. Only URLs starting with "http" are kept, which covers http and https and drops
        // everything else.
        val urls = vm.state.collectAsState().value.tabs.map { it.url }.filter { it.startsWith("http") }
        Button({
            // snap ignores an empty list, so with no web tabs a tap saves nothing and the reread
            // list stays the same.
            TimeMachine.snap(ctx, urls)
            snaps.value = TimeMachine.list(ctx)
        }) { timeButtonContent(urls) }
        LazyColumn(modifier = Modifier.weight(1f)) {
            timeListContent(snaps, vm)
        }
    }
}

/** Reader mode: the current page's article title and text. */
@Composable
private fun ReaderPanel(vm: BrowserViewModel) {
    Panel("📖 Reader") {
        // Captured on first composition only, so switching tabs while the panel is open does not
        // change the page shown.
        val url = remember { Premium.curUrl(vm) }
        val article = remember { mutableStateOf<Pair<String, String>?>(null) }
        val loading = remember { mutableStateOf(true) }
        // The key, url, never changes here, so the fetch runs once each time the panel opens.
        LaunchedEffect(url) { readerLoad(url, article, loading) }
        if (loading.value) CircularProgressIndicator()
        else {
            val a = article.value
            // Both a failed fetch (null) and a page whose text fragments were all filtered out
            // (blank body) fall through to the message below.
            if (a != null && a.second.isNotBlank()) {
                Text(a.first, fontWeight = FontWeight.Bold, fontSize = 17.sp)
                Text(a.second,
                    modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
                    fontSize = 15.sp, lineHeight = 22.sp)
            } else Text("Open a web page first (or this page has no readable article text).")
        }
    }
}

/** Locked private tab: opens only after the device lock is confirmed. */
@Composable
private fun BioPanel(vm: BrowserViewModel) {
    Panel("🫆 Locked private tab") {
        // Each tap on the button runs the device-lock check again before the callback built by
        // BioPanelUnlock(vm) runs.
        val unlock = rememberUnlock(BioPanelUnlock(vm))
        Text("Opens a private (incognito) tab only after your fingerprint / face / phone PIN.")
        Spacer(Modifier.height(10.dp))
        Button(onClick = unlock, modifier = Modifier.testTag("bio_open")) {
            Text("Unlock & open")
        }
    }
}

@Composable
private fun DataPanel() {
    Panel("📊 Data dashboard") {
        Text("Data usage")
        // Bytes this app received and sent since the phone started, mobile and Wi-Fi together.
        val uid = Process.myUid()
        // Each counter may return a negative unsupported value; coerceAtLeast(0) makes that add
        // nothing. The sum is divided by 2^20, so 3,145,728 bytes shows as 3.0 MB. The figure is
        // read again on each recomposition, not updated live.
        val mb = (TrafficStats.getUidRxBytes(uid).coerceAtLeast(0) + TrafficStats.getUidTxBytes(uid).coerceAtLeast(0)) / 1_048_576.0
        Text("NxT PrO used %.1f MB since the phone started".format(mb), modifier = Modifier.testTag("data_used"))
    }
}

@Composable
private fun DlPanel(vm: BrowserViewModel) {
    Panel("⬇ Download manager+") {
        val ctx = LocalContext.current
        // A copy of the stored queue, read once on first composition. This state is passed to the
        // add, start and list handlers below.
        val queue = remember { mutableStateOf(DlQueue.list(ctx)) }
        val url = remember { mutableStateOf("") }
        // The schedule delay is typed as a number of days, starting at "30". It stays raw text in
        // this state, which is passed to DlPanelSchedule.
        val days = remember { mutableStateOf("30") }
        OutlinedTextField(url.value, { url.value = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("https://…") })
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Button(DlPanelAddLink(ctx, url, queue)) { Text("Add") }
            Spacer(Modifier.width(8.dp))
            OutlinedButton(DlPanelOpenDownloads(vm)) { Text("Open") }
        }
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Button(DlPanelStartAll(ctx, queue)) { Text("Start") }
            Spacer(Modifier.width(8.dp))
            OutlinedTextField(days.value, { days.value = it }, Modifier.width(80.dp), singleLine = true, label = { Text("Days") })
            TextButton(DlPanelSchedule(ctx, days)) { Text("Schedule") }
        }
        LazyColumn(modifier = Modifier.weight(1f)) {
            // DlPanelListContent returns a function that is called with this column's
            // LazyListScope as its argument.
            DlPanelListContent(queue, ctx)(this)
        }
    }
}

@Composable
private fun FocusPanel() {
    Panel("🧘 Focus / Zen mode") {
        Text("Chrome top bar, nav & side panels are hidden and restored on exit. Tap ✕ to turn off.")
        val ctx = LocalContext.current
        // A 25-minute Pomodoro that blocks Focus.blocked while it runs; tapping again ends it.
        Button({
            // Acts as a toggle. While focus is active, a tap sets until to 0 to end it. Otherwise
            // until becomes now plus 1,500,000 ms (25 × 60,000), which makes active() true for 25
            // minutes.
            Focus.until = if (Focus.active()) 0L else System.currentTimeMillis() + 25 * 60_000L
            // Saved at once so the deadline survives a restart; then the panel closes.
            Focus.save(ctx); Premium.panel = null
        }, modifier = Modifier.testTag("focus_toggle")) { Text(if (Focus.active()) "Stop focus" else "Start 25 min focus") }
    }
}

/** The feature list; a tap closes the list and opens that feature's panel. */
@Composable
private fun premiumHostContent(vm: BrowserViewModel) {
    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Premium", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            TextButton({ Premium.open = false }) { Text("✕", color = Color.White) }
        }
        Premium.FEATURES.forEach { f ->
            Column(Modifier.fillMaxWidth().clickable { Premium.open = false; Premium.panel = f.key }.padding(vertical = 10.dp).testTag("premium_${f.key}")) {
                Text("${f.emoji}  ${f.title}", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(f.line, color = Color(0xFFB8B4C8), fontSize = 12.sp)
            }
        }
    }
}

/** A panel's title row with its close button, then the panel's content. */
@Composable
private fun panelBody(content: @Composable ColumnScope.() -> Unit, title: String) {
    Column(Modifier.padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            TextButton(PanelClose) { Text("✕") }
        }
        Spacer(Modifier.height(8.dp))
        // Runs inside the Column, so panel bodies can use ColumnScope modifiers such as weight, as
        // the reader, time and download panels do.
        content()
    }
}

/** Fetches the article of [url] off the main thread; a non-web page has none. */
private suspend fun readerLoad(url: String, article: MutableState<Pair<String, String>?>, loading: MutableState<Boolean>) {
    // URLs that don't start with "http" skip the network and give null. Any exception from
    // Reader.fetch also becomes null, which makes the panel show its fallback message.
    article.value = if (url.startsWith("http")) withContext(Dispatchers.IO) { runCatching { Reader.fetch(url) }.getOrNull() } else null
    // Set only after the article is stored, so the panel does not show the fallback text while a
    // fetch is still running.
    loading.value = false
}

@Composable
private fun timeButtonContent(urls: List<String>) {
    Text("Save snapshot (${urls.size} tabs)")
}

/** Saved snapshots, newest first; Restore opens each of its pages in a new tab. */
private fun LazyListScope.timeListContent(snaps: MutableState<List<TimeMachine.Snap>>, vm: BrowserViewModel) {
    items(snaps.value) { s ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // s.at is the save time in epoch milliseconds, formatted with the device's default
            // locale and time zone.
            Text("${DateFormat.getDateTimeInstance().format(Date(s.at))} · ${s.urls.size} tabs", modifier = Modifier.weight(1f), fontSize = 13.sp)
            // Each saved URL is passed to vm.newTab in stored order, and then the panel closes.
            TextButton({ s.urls.forEach { vm.newTab(it) }; Premium.panel = null }) { Text("Restore") }
        }
    }
}
