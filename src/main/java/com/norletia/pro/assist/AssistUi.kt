/*
 * Compose UI that renders a search-assist digest in two places: an overview card under a search
 * query and a floating popout on a web page. Both load a BrowseAssist.Digest in a LaunchedEffect,
 * keep it in remembered state keyed to the query or URL, and hand it to DigestBody for display.
 * The popout also needs the page HTML, which it gets from the caller's getText callback before
 * asking for the digest. Each section of DigestBody is skipped when its data is blank or empty.
 */
package com.norletia.pro.assist

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.settings.Prefs360
import com.norletia.pro.ui.theme.Glass
import com.norletia.pro.ui.theme.glassPanel
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/** Summary + facts + related searches + trusted sources. */
@Composable
fun DigestBody(d: BrowseAssist.Digest, onSearch: (String) -> Unit, onOpen: (String) -> Unit) {
    if (d.summary.isNotBlank()) {
        Text(d.summary, color = Glass.ink, fontSize = 13.sp, lineHeight = 18.sp)
    }
    // Each fact becomes its own bullet line, with no wrapping or truncation applied beyond what
    // Text does by default.
    if (d.facts.isNotEmpty()) {
        Spacer(Modifier.height(6.dp))
        for (f in d.facts) Text("• $f", color = Glass.ink, fontSize = 12.sp)
    }
    if (d.related.isNotEmpty()) {
        Spacer(Modifier.height(6.dp))
        Text("Related searches", color = Glass.inkMuted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        // The row scrolls horizontally, so chips stay on a single line instead of being squeezed
        // when there are many related queries.
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
        ) {
            for (q in d.related) {
                AssistChip(
                    onClick = { onSearch(q) },
                    label = { Text(q, fontSize = 12.sp, maxLines = 1) },
                    modifier = Modifier.padding(end = 6.dp),
                )
            }
        }
    }
    if (d.sources.isNotEmpty()) {
        Text("Trusted sources", color = Glass.inkMuted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        // Each source is destructured into a title and a url. Only the title is shown, ellipsized
        // to one line, and tapping it passes the url to onOpen.
        for ((title, url) in d.sources) {
            Text(
                title, color = Glass.accent, fontSize = 12.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.fillMaxWidth().clickable { onOpen(url) }.padding(vertical = 3.dp),
            )
        }
    }
    // This attribution line is always drawn, even when every section above it was skipped.
    Text(
        "Wikipedia summary + suggestions",
        color = Glass.inkMuted, fontSize = 10.sp,
        modifier = Modifier.padding(top = 4.dp),
    )
}

/** Topic overview card for a search query. */
@Composable
fun SearchAssistCard(query: String, onSearch: (String) -> Unit, onOpen: (String) -> Unit) {
    val ctx = LocalContext.current
    // Nothing is composed when the query is blank or the ai_assist preference is off. Because of
    // this early return, no fetch is started in those cases.
    if (query.isBlank() || !Prefs360.get(ctx, "ai_assist")) return
    // Keying remember on query resets the digest to null for each new query. The card therefore
    // disappears while the new digest loads rather than showing stale content.
    var d by remember(query) { mutableStateOf<BrowseAssist.Digest?>(null) }
    LaunchedEffect(query) {
        d = try {
            // The key is prefixed with q:, while the popout uses u:, so a query string and a page
            // URL never produce the same first argument.
            BrowseAssist.digest(ctx, "q:$query", query, null)
        } catch (e: Throwable) {
            null
        }
    }
    val digest = d
    // The card is hidden when the digest has neither a summary nor sources. A digest that holds
    // only facts or related queries is not shown.
    if (digest == null || (digest.summary.isBlank() && digest.sources.isEmpty())) return
    Column(
        Modifier.fillMaxWidth()
            .glassPanel(RoundedCornerShape(18.dp))
            .padding(14.dp),
    ) {
        Text("Overview", color = Glass.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        // Only the first four related queries are passed on. For example, a digest with seven
        // related entries renders four chips here.
        DigestBody(digest.copy(related = digest.related.take(4)), onSearch, onOpen)
    }
}

/** On a web page: topic overview from Wikipedia. */
@Composable
fun BrowseAssistPopout(
    url: String,
    title: String,
    incognito: Boolean,
    getText: ((String) -> Unit) -> Unit,
    onSearch: (String) -> Unit,
    onOpen: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val ctx = LocalContext.current
    // Checking for an http prefix admits both http and https pages. Other schemes get no button at
    // all.
    if (!url.startsWith("http") || !BrowseAssist.enabled(ctx, incognito)) return
    var open by remember { mutableStateOf(false) }
    var digest by remember(url) { mutableStateOf<BrowseAssist.Digest?>(null) }
    var busy by remember(url) { mutableStateOf(false) }
    var note by remember(url) { mutableStateOf<String?>(null) }
    // The effect restarts whenever open or url changes. Since open is not keyed to url, a popout
    // left open reloads for the new page after navigation.
    LaunchedEffect(open, url) {
        // This guard does three things: a digest already loaded for this url is reused, so closing
        // and reopening does not fetch again; a closed popout fetches nothing; and a running load
        // is not started twice.
        if (!open || digest != null || busy) return@LaunchedEffect
        busy = true
        try {
            // The isActive check ignores a callback that arrives after cancellation or a second
            // callback after the first resume. If getText never calls back, the effect stays
            // suspended until it is cancelled, and then finally clears busy.
            val html = suspendCancellableCoroutine<String> { c -> getText { if (c.isActive) c.resume(it) } }
            digest = try {
                BrowseAssist.digest(ctx, "u:$url", BrowseAssist.topic(title, url), html)
            } catch (e: Throwable) {
                null
            }
            // The note is set only on failure. It is remembered per url, so it clears when the
            // page changes.
            if (digest == null) note = "Please wait a few seconds, then try again."
        } finally {
            busy = false
        }
    }
    Box(modifier, contentAlignment = Alignment.TopStart) {
        if (!open) {
            SmallFloatingActionButton(
                onClick = { open = true },
                containerColor = Glass.container,
                contentColor = Glass.accent,
            ) { Icon(Icons.Default.Info, "About this page", tint = Glass.accent) }
        } else {
            Column(
                Modifier
                    .widthIn(max = 340.dp)
                    .heightIn(max = 420.dp)
                    .glassPanel(RoundedCornerShape(18.dp))
                    .background(Glass.container, RoundedCornerShape(18.dp))
                    .verticalScroll(rememberScrollState())
                    .padding(12.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "✦ About this page",
                        color = Glass.ink,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f),
                    )
                    TextButton(onClick = { open = false }) {
                        Icon(Icons.Default.Close, null, tint = Glass.inkMuted)
                    }
                }
                when {
                    busy -> LinearProgressIndicator(Modifier.fillMaxWidth())
                    // The delegated var cannot be smart-cast, so the null check in this branch
                    // does not carry over and !! is needed. Before the first load, and after a
                    // failure with no note, the else branch shows an empty text.
                    digest != null -> DigestBody(digest!!, onSearch, onOpen)
                    else -> Text(note ?: "", color = Glass.inkMuted, fontSize = 12.sp)
                }
            }
        }
    }
}
