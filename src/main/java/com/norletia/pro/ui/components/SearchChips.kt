/*
 * Extracts a search query from a page URL and shows it as a bar of per-word chips. queryOf parses
 * the URL and merges query-string and fragment parameters. It returns the first non-empty value of
 * a known parameter name, and short names count only on search-looking pages. SearchChipsBar
 * splits that query with words, edits or removes one word in a dialog, and rebuilds the query with
 * replace before handing it to onSearch. The composable holds only the index being edited; the
 * caller owns the query.
 */
package com.norletia.pro.ui.components

import java.net.URI
import java.net.URLDecoder
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.ui.overlay.AlertDialog
import com.norletia.pro.ui.theme.NorletiaColors
import com.norletia.pro.ui.theme.Frost

/**
 * A search-results URL already encodes the query — we read it straight out of the
 * address bar and turn it into tappable word chips, so “what was that search?” is
 * answerable with one glance.
 */
object SearchChips {

    /** Query-bearing parameters across common search engines and sites. */
    private val PARAMS = listOf(
        "q", "query", "search_query", "p", "text", "wd", "word", "k",
        "keyword", "keywords", "searchTerm", "search", "term", "s",
    )

    private val HOSTS = listOf(
        "google.", "bing.", "duckduckgo.", "yahoo.", "yandex.", "baidu.", "ecosia.",
        "brave.", "startpage.", "qwant.", "naver.", "youtube.", "amazon.", "flipkart.",
        "wikipedia.", "ask.", "aol.", "search.", "you.com", "perplexity.",
    )

    /**
     * The decoded search query carried by [url], or null when it isn’t clearly a
     * search page. Never throws on arbitrary input; nothing leaves the device.
     */
    fun queryOf(url: String?): String? {
        // Only addresses starting with http qualify, which also rejects null, blank, and schemes
        // such as about: or file:.
        if (url.isNullOrBlank() || !url.startsWith("http", ignoreCase = true)) return null
        // java.net.URI throws on raw spaces, so they are escaped first; any other parse failure
        // yields null instead of an exception.
        val uri = runCatching { URI(url.trim().replace(" ", "%20")) }.getOrNull() ?: return null
        val host = uri.host?.lowercase() ?: return null
        val path = (uri.rawPath ?: "").lowercase()
        // The raw, still percent-encoded query and fragment are parsed separately, so an encoded &
        // inside a value does not split it; with map plus, a fragment key overrides the same query
        // key.
        val merged = parse(uri.rawQuery) + parse(uri.rawFragment)

        val searchy =
            HOSTS.any { host.contains(it) } || path.contains("search") ||
                path == "/s" || path.contains("results")
        // PARAMS order sets priority, so with both q and p present, q wins. The lowercase fallback
        // lets searchTerm also match searchterm; other keys match case-sensitively.
        for (key in PARAMS) {
            val raw = merged[key] ?: merged[key.lowercase()] ?: continue
            // Short or generic parameter names only count on pages that look like searches.
            if (key in setOf("s", "p", "k", "search", "term", "text") && !searchy) continue
            // Runs of whitespace collapse to one space and the result is capped at 300 characters;
            // a value that is blank after trimming falls through to the next parameter.
            val q = raw.trim().replace(Regex("\\s+"), " ")
            if (q.isNotEmpty()) return q.take(300)
        }
        return null
    }

    /**
     * Pairs without = or with an empty key are skipped, and the first occurrence of a repeated key
     * wins. A value URLDecoder rejects, such as a stray %, is kept undecoded. URLDecoder also
     * turns + into a space, so q=kotlin+flows yields kotlin flows.
     */
    private fun parse(raw: String?): Map<String, String> {
        if (raw.isNullOrEmpty()) return emptyMap()
        val out = LinkedHashMap<String, String>()
        for (pair in raw.split('&')) {
            val eq = pair.indexOf('=')
            if (eq <= 0) continue
            val k = pair.substring(0, eq)
            val v = runCatching { URLDecoder.decode(pair.substring(eq + 1), "UTF-8") }
                .getOrElse { pair.substring(eq + 1) }
            if (k !in out) out[k] = v
        }
        return out
    }

    /** Words → one-tap chips (capped at 24). */
    fun words(q: String): List<String> =
        q.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(24)

    /** Edit-and-refine: replace the word at [index] with [with], return the new query. */
    fun replace(words: List<String>, index: Int, with: String): String =
        words.mapIndexedNotNull { i, w -> if (i == index) with.trim().ifEmpty { null } else w }
            .joinToString(" ")
}

/**
 * Search chips: one chip per word of the query. Tap a word to edit it
 * (re-fires the search), tap the bar to edit the whole query, X clears everything.
 */
@Composable
fun SearchChipsBar(
    query: String,
    onSearch: (String) -> Unit,
    onClear: () -> Unit,
    onEditAll: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on query, like editing below, so a new query also closes any open dialog by resetting
    // editing to -1, meaning no chip is being edited.
    val words = remember(query) { SearchChips.words(query) }
    var editing by remember(query) { mutableStateOf(-1) }

    Row(
        modifier
            .fillMaxWidth()
            .height(52.dp)
            .padding(top = 6.dp, bottom = 2.dp)
            .clip24()
            .background(Color.White.copy(alpha = 0.96f))
            .border(1.dp, NorletiaColors.teal.copy(alpha = 0.35f), RoundedCornerShape(24.dp))
            .testTag("search_chips"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Scrollable word chips, inset 40.dp from the start
        Row(
            Modifier
                .weight(1f)
                .fillMaxHeight()
                .clickable { onEditAll() }
                .horizontalScroll(rememberScrollState())
                .padding(start = 40.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            words.forEachIndexed { i, w ->
                Box(
                    Modifier
                        .padding(end = 6.dp)
                        .clip24()
                        .background(NorletiaColors.teal.copy(alpha = 0.14f))
                        .clickable { editing = i }
                        .padding(horizontal = 10.dp, vertical = 5.dp)
                        .testTag("chip_$i"),
                ) { Text(w, color = Color(0xFF1B2A3A), fontSize = 13.sp, maxLines = 1) }
            }
        }
        IconButton(onClick = onClear, modifier = Modifier.size(40.dp).testTag("chips_clear")) {
            Icon(Icons.Default.Close, contentDescription = "clear")
        }
    }

    // The range check keeps -1 and stale indices from opening the dialog.
    if (editing in words.indices) {
        // Keyed on the index, so the field starts with the tapped word whenever a different chip
        // is opened.
        var edit by remember(editing) { mutableStateOf(words[editing]) }
        // Each action captures the index before resetting editing to -1, then rebuilds the query.
        // Example: with chips red shoes sale, editing index 1 to boots gives red boots sale;
        // Remove passes an empty word, which replace drops, giving red sale.
        AlertDialog(
            onDismissRequest = { editing = -1 },
            title = { Text("Edit keyword") },
            text = {
                OutlinedTextField(
                    value = edit, onValueChange = { edit = it }, singleLine = true,
                    modifier = Modifier.testTag("chip_edit"),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onAny = {
                        val i = editing; editing = -1; onSearch(SearchChips.replace(words, i, edit))
                    }),
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    val i = editing; editing = -1; onSearch(SearchChips.replace(words, i, edit))
                }) { Text("Update") }
            },
            dismissButton = {
                TextButton(onClick = {
                    val i = editing; editing = -1; onSearch(SearchChips.replace(words, i, ""))
                }) { Text("Remove") }
            },
            containerColor = Frost.panel(),
        )
    }
}

private fun Modifier.clip24(): Modifier = clip(RoundedCornerShape(24.dp))
