/*
 * Shows a full-screen dialog where the user enters a topic, fetches results for it off the main
 * thread and fills several cards from them. A run clears earlier output, loads results on the IO
 * dispatcher and then passes the results and three shared state holders to the source analysis on
 * the Default dispatcher. The cards read that state: a ranked local summary, conflicting claims,
 * facts and quotes with tappable source links, an AI fact-check slot, and the checked time with a
 * list of domains. ResearchCard gives each section the same white rounded frame, and rankedSummary
 * builds the summary text.
 */
package com.norletia.pro.nextgen

import android.content.Context
import android.text.format.DateUtils
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.app
import com.norletia.pro.search.engine.AResult
import com.norletia.pro.search.engine.CompareSources
import com.norletia.pro.ui.overlay.Dialog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * PRO RESEARCH — compares the results of several sources for one topic;
 * quotes and figures link back to their source.
 */
@Composable
fun ResearchPanel(state: BrowserUiState, vm: BrowserViewModel) {
    val scope = rememberCoroutineScope()
    // The prefilled topic comes from NextGen.researchQuery, or from the browser's current query
    // when that is blank.
    var query by remember { mutableStateOf(NextGen.researchQuery.ifBlank { state.norletiaQuery }) }
    var running by remember { mutableStateOf(false) }
    var results by remember { mutableStateOf<List<AResult>>(emptyList()) }
    // These three are kept as MutableState objects, not only as delegated vars, so run can pass
    // the holders themselves to analyzeSources.
    val quotesState = remember { mutableStateOf<List<ResearchEngine.Quote>>(emptyList()) }
    var quotes by quotesState
    val factsState = remember { mutableStateOf<List<ResearchEngine.Quote>>(emptyList()) }
    var factsQ by factsState
    val conflictsState = remember { mutableStateOf<List<CompareSources.Conflict>>(emptyList()) }
    var conflicts by conflictsState
    var ai by remember { mutableStateOf<String?>(null) }
    var aiFacts by remember { mutableStateOf<List<String>>(emptyList()) }
    var aiNote by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var checkedAt by remember { mutableStateOf(0L) }

    // Does nothing for a blank or whitespace-only topic; otherwise it always queries with the
    // trimmed text.
    fun run() {
        val q = query.trim(); if (q.isBlank()) return
        // Every output is cleared first, so cards never show results from an earlier topic while
        // the new comparison is running.
        running = true; error = null; ai = null; aiFacts = emptyList(); aiNote = ""
        results = emptyList(); quotes = emptyList(); factsQ = emptyList(); conflicts = emptyList()
        scope.launch {
            // The results are fetched on the IO dispatcher; the state writes after it happen back
            // in the composition's coroutine scope.
            val res = withContext(Dispatchers.IO) { fetchResearchResults(q, state) }
            // The timestamp is set even when nothing comes back, so the freshness card then shows
            // the time of the failed attempt.
            checkedAt = System.currentTimeMillis()
            // With no results, NetworkMonitor.online picks between an outage message and an
            // offline message. running is reset before the early return; without that the button
            // would stay disabled as "Comparing…".
            if (res.isEmpty()) { error = if (NetworkMonitor.online.value) "Search service temporarily unavailable." else "You're offline. Calculator, downloads, saved pages, settings, history and open tabs still work."; running = false; return@launch }
            results = res
            // analyzeSources receives the state holders along with the results, and the block it
            // returns is invoked with the Default-dispatcher coroutine scope as its receiver.
            withContext(Dispatchers.Default) { analyzeSources(res, q, quotesState, factsState, conflictsState).invoke(this) }
            aiNote = ""
            running = false
        }
    }
    // Runs once, when the panel first enters composition, so a prefilled topic is compared without
    // a tap.
    LaunchedEffect(Unit) {
        if (query.isNotBlank()) run()
    }
    Dialog(onDismissRequest = { ResearchPanelClose() },
        properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFFF4F6FA)) {
            Box {
                Column(Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Outlined.Dns, null, tint = PanelNavy, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp)); Text("PRO RESEARCH", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.weight(1f))
                        TextButton(onClick = { ResearchPanelClose() }) { Text("✕", color = PanelMuted) }
                    }
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(value = query, onValueChange = { query = it }, singleLine = true,
                        label = { Text("Topic to compare") }, modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(8.dp))
                    // Disabling the button while running stops a second tap from launching an
                    // overlapping run that would clear the first run's state.
                    Button(onClick = { run() }, enabled = !running, shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = PanelNavy), modifier = Modifier.fillMaxWidth()) { Text(if (running) "Comparing…" else "Compare sources") }
                    // The !! is safe here because error is a local snapshot read in the same
                    // composition as the null check.
                    if (error != null) { Spacer(Modifier.height(8.dp)); Text(error!!, color = PanelMuted, fontSize = 11.sp) }
                    Spacer(Modifier.height(12.dp))
                    ResearchCard("🧠 Local source summary") {
                        val hitCount = results.size
                        // Shows "—" until the analysis has produced at least one quote, since
                        // rankedSummary returns null for an empty list.
                        val ranked = rankedSummary(query, quotes, conflicts)
                        Text(ranked ?: "—", fontSize = 11.sp, color = PanelInk)
                        val qualities = results.map { it.finalScore }.sorted()
                        // The average is 0.0 with no results. String.format uses the default
                        // locale, so the decimal separator can be a comma.
                        val avgQ = if (qualities.isEmpty()) 0.0 else qualities.average()
                        Text("${hitCount} sources agree • avg quality " + String.format("%.2f", avgQ), fontSize = 10.sp, color = PanelMuted)
                    }
                    if (conflicts.isNotEmpty()) ResearchCard("⚠ Conflicting claims") {
                        // Only conflicts with two or more distinct values are listed, at most
                        // three. For example, attribute "height" with values 8848 and 8849 renders
                        // "• height: 8848 vs 8849".
                        conflicts.filter { it.distinctValues.size > 1 }.take(3).forEach { Text("• " + it.attribute + ": " + it.distinctValues.joinToString(" vs "), fontSize = 11.sp, color = Color(0xFFC28A2E)) }
                        // The card appears whenever the list is non-empty, so this line covers the
                        // case where every entry has fewer than two distinct values.
                        if (conflicts.all { it.distinctValues.size < 2 }) Text("No conflicts flagged.", fontSize = 11.sp, color = PanelMuted)
                    }
                    ResearchCard("📊 Key facts & figures (with source)") {
                        if (factsQ.isEmpty()) Text("—", fontSize = 11.sp, color = PanelMuted)
                        else factsQ.forEach { q ->
                            Text("• " + q.text, fontSize = 11.sp, color = PanelInk)
                            // Tapping the source line opens the quote's own URL in the browser.
                            // hostOf yields an empty string for a URL it cannot parse.
                            Text(q.source + "  ·  " + hostOf(q.url), fontSize = 10.sp, color = Color(0xFF3D8BD9),
                                modifier = Modifier.clickable { vm.navigateTo(q.url) })
                        }
                    }
                    ResearchCard("📎 Supporting quotes (with links)") {
                        if (quotes.isEmpty()) Text("…", fontSize = 11.sp, color = PanelMuted)
                        else quotes.forEach { q ->
                            Text("\u201C" + q.text + "\u201D", fontSize = 11.sp, color = PanelInk)
                            Text(q.source + "  ·  " + hostOf(q.url), fontSize = 10.sp, color = Color(0xFF3D8BD9),
                                modifier = Modifier.clickable { vm.navigateTo(q.url) })
                        }
                    }
                    ResearchCard("✅ AI fact-check vs sources") {
                        // ai is never assigned a value other than null in this panel, so the hint
                        // text is what this card shows.
                        if (ai == null) Text("Use Bring your own key to cross-check the source summary with AI.", fontSize = 11.sp, color = PanelMuted)
                        else { Text(ai!!, fontSize = 11.sp, color = PanelInk); if (aiNote.isNotBlank()) Text(aiNote, fontSize = 10.sp, color = Color(0xFFC28A2E)) }
                    }
                    ResearchCard("🕘 Source credibility & freshness") {
                        // A value of 0 means no fetch has finished yet, which is why "recently" is
                        // shown instead of a relative time.
                        Text("Checked " + (if (checkedAt == 0L) "recently" else relativeTime(vm.app, checkedAt)), fontSize = 10.sp, color = PanelMuted)
                        Text("Primary: " + (results.firstOrNull()?.title ?: "—"), fontSize = 10.sp, color = PanelInk)
                        Text("Stale? " + (if (results.any { it.title.contains("200") }) "Possibly" else "Checking live"), fontSize = 10.sp, color = PanelMuted)
                        results.mapNotNull { runCatching { java.net.URL(it.url).host }.getOrNull() }.distinct().sorted().forEach { d ->
                            Text("🌐 " + d, fontSize = 10.sp, color = Color(0xFF3D8BD9), modifier = Modifier.clickable { vm.navigateTo("https://$d") })
                        }
                    }
                    Spacer(Modifier.height(24.dp))
                }
                // A second close control is drawn over the scrolling column, in the Box's
                // top-start corner. It stays in place while the content scrolls.
                IconButton(onClick = { ResearchPanelClose() }, modifier = Modifier.statusBarsPadding().padding(4.dp)) { Icon(Icons.Default.Close, "Close") }
            }
        }
    }
}

/**
 * Frames a section as a full-width white card with 14dp rounded corners, a bold title and then the
 * caller's content in a ColumnScope.
 */
@Composable internal fun ResearchCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color.White).padding(12.dp)) {
        Text(title, fontSize = 13.sp, fontWeight = FontWeight.Bold, color = PanelInk)
        Spacer(Modifier.height(6.dp)); content()
    }
}

/** Host of [url] without "www.", or "" when it has none. */
private fun hostOf(url: String): String =
    runCatching { java.net.URI(url).host }.getOrNull()?.removePrefix("www.").orEmpty()

/** When [ms] was, relative to now ("5 minutes ago"), with the time of day. */
internal fun relativeTime(ctx: Context, ms: Long): String = DateUtils.getRelativeTimeSpanString(ctx, ms).toString()

/**
 * The local summary of a comparison: the best quotes for [query] in rank order, then how many
 * figures the sources disagree on. Null before any quote is found.
 */
internal fun rankedSummary(query: String, quotes: List<ResearchEngine.Quote>, conflicts: List<CompareSources.Conflict>): String? {
    if (quotes.isEmpty()) return null
    // Query words of three or more characters become search terms. For example, "Mars rover cost"
    // gives mars, rover and cost, while "is" or "of" would be dropped.
    val terms = query.lowercase().split(Regex("\\W+")).filter { it.length > 2 }
    // Each quote scores one point per term it contains, case-insensitively. The sort is stable, so
    // quotes with equal scores keep their incoming order.
    val ranked = quotes.sortedByDescending { q -> terms.count { q.text.lowercase().contains(it) } }
    // Up to three of the top quotes are joined with single spaces into one lead text.
    val lead = ranked.take(3).joinToString(" ") { it.text }
    val disputed = conflicts.count { it.distinctValues.size > 1 }
    // The suffix counts only conflicts with more than one distinct value. With 1 it reads
    // "(sources differ on 1 figure)", and with 2 it reads "figures".
    return if (disputed == 0) lead else "$lead (sources differ on $disputed figure${if (disputed == 1) "" else "s"})"
}
