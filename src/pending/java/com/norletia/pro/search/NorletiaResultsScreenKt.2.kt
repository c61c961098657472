package com.norletia.pro.search

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.search.engine.AResult
import com.norletia.pro.search.engine.IntentDetector
import com.norletia.pro.ui.theme.NorletiaColors

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Text colour used on the light provider status chips.
internal val CardInk = Color(0xFF1B1F2A)

@Composable
private fun ProviderStrip(state: BrowserUiState) {
    if (state.searchStatus.isEmpty()) return
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        state.searchStatus.forEach { st ->
            val (bg, text) = when (st.state) {
                "ok" -> Color(0xFFE6F4EA) to "${st.name} ✓ ${st.count}"
                "unavailable" -> Color(0xFFF1F3F4) to "${st.name}: ${st.message}"
                "failed" -> Color(0xFFFDECEA) to "${st.name}: ${st.message}"
                else -> Color(0xFFFFF8E1) to "${st.name}…"
            }
            Text(
                text,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(bg)
                    .padding(horizontal = 6.dp, vertical = 3.dp),
                fontSize = 10.sp,
                color = CardInk,
            )
        }
    }
}

@Composable
internal fun Footer(state: BrowserUiState) {
    Box(Modifier.fillMaxWidth().padding(vertical = 14.dp), contentAlignment = Alignment.Center) {
        when {
            // Loading takes precedence over the exhausted message.
            state.searchLoading -> Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
                Text("Loading more results…", color = NorletiaColors.textMuted, fontSize = 12.sp)
            }
            state.searchExhausted -> Text(
                "End of results — ${state.searchResults.size} unique results from " +
                    "${state.searchStatus.count { it.state == "ok" && it.count > 0 }} sources.",
                color = NorletiaColors.textMuted,
                fontSize = 12.sp,
            )
            else -> Unit
        }
    }
}

fun resultDateLabel(r: AResult): String {
    if (r.date <= 0L) return "Date unavailable"
    // An optional "dateLabel" is prefixed with a trailing space before the date text.
    val precision = (r.extra["dateLabel"] as String?)?.let { "$it " } ?: ""
    // Age in whole minutes. A timestamp in the future gives a negative value and falls through to
    // the absolute date.
    val delta = (System.currentTimeMillis() - r.date) / 60_000L
    val relative = when {
        delta < 0L -> SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(Date(r.date))
        // Under one minute shows as "1 min ago", never "0 min ago".
        delta < 60L -> "${delta.coerceAtLeast(1)} min ago"
        // Integer division rounds down, so 90 minutes reads "1 h ago" and 47 hours reads "1 days
        // ago".
        delta < 24 * 60L -> "${delta / 60} h ago"
        // 30 days is 43,200 minutes; anything older shows as an absolute date such as "3 Mar
        // 2021".
        delta < 30 * 24 * 60L -> "${delta / (24 * 60)} days ago"
        else -> SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(Date(r.date))
    }
    return precision + relative
}

// Bolds every occurrence of the query's longer terms in the text, case-insensitively.
private fun highlight(text: String, query: String): AnnotatedString = buildAnnotatedString {
    append(text)
    val lower = text.lowercase()
    // Terms of two characters or fewer are not highlighted.
    IntentDetector.terms(query).filter { it.length > 2 }.forEach { term ->
        var index = 0
        while (true) {
            index = lower.indexOf(term, index)
            if (index < 0) break
            addStyle(SpanStyle(fontWeight = FontWeight.Bold), index, index + term.length)
            // Skipping past the whole match keeps matches from overlapping and guarantees the loop
            // ends.
            index += term.length
        }
    }
}
