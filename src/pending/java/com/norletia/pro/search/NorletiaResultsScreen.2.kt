package com.norletia.pro.search

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.norletia.pro.search.engine.AResult
import com.norletia.pro.search.engine.Fusion
import com.norletia.pro.search.engine.ResultKind

/**
 * Renders one search result as a card. Tapping anywhere on the card and the Open button both call
 * onOpen, and query is used only to highlight the snippet.
 */
@Composable
private fun ResultCard(
    result: AResult,
    query: String,
    onOpen: () -> Unit,
    /** Optional controls shown in the footer row, before the Open button. */
    actions: (@Composable androidx.compose.foundation.layout.RowScope.() -> Unit)? = null,
) {
    // Clip comes before background so the white fill follows the rounded corners. Clickable comes
    // before padding so the 12dp inset is part of the tap area.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .clickable(onClick = onOpen)
            .padding(12.dp),
    ) {
        // Site line: favicon, then "source · kind" and the URL.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The spacer sits inside this branch, so a result without a domain has its text flush
            // with the card edge.
            if (result.domain.isNotBlank()) {
                AsyncImage(
                    model = Suggest.faviconUrl(result.domain),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp).clip(RoundedCornerShape(3.dp)).background(Color(0xFFEFF2F7)),
                )
                Spacer(Modifier.width(6.dp))
            }
            // Weight makes the text column take the rest of the row, which the ellipsis needs.
            Column(Modifier.weight(1f)) {
                Text(
                    result.source + " · " + kindLabel(result.kind),
                    color = CardInk,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The URL is cut to 90 characters before layout, and the ellipsis still trims it
                // to the available width.
                Text(
                    result.url.take(90),
                    color = UrlGreen,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        Spacer(Modifier.height(4.dp))

        // Body: text column + optional media thumbnail, top-aligned.
        Row(verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                Text(
                    result.title,
                    color = if (result.kind == ResultKind.ANSWER) CardInk else LinkBlue,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                if (result.snippet.isNotBlank()) {
                    // Answers get up to 8 snippet lines and other kinds get 3.
                    Text(
                        text = highlight(result.snippet, query),
                        color = CardMuted,
                        fontSize = 13.sp,
                        maxLines = if (result.kind == ResultKind.ANSWER) 8 else 3,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Meta line built from the result's extra fields; each part only when its value is present.
                val chips = buildList {
                    result.extra["channel"]?.takeIf { it.isNotBlank() }?.let { add(it) }
                    // Duration is read as seconds, for example 125 becomes "2:05". Minutes are not
                    // wrapped into hours, so 3725 becomes "62:05". Non-numeric values and zero are
                    // skipped.
                    result.extra["duration"]?.toIntOrNull()?.takeIf { it > 0 }?.let { s -> add("%d:%02d".format(s / 60, s % 60)) }
                    // The currency goes before the price, as in "INR 499". Without a currency,
                    // trim drops the leading space and leaves "499".
                    result.extra["price"]?.takeIf { it.isNotBlank() }?.let { add("${result.extra["currency"].orEmpty()} $it".trim()) }
                    // Original price, shown as "MRP …".
                    result.extra["originalPrice"]?.takeIf { it.isNotBlank() }?.let { add("MRP $it") }
                    // Rating + review count as "★ 4.5 (4500)".
                    result.extra["rating"]?.let { rating ->
                        add("★ $rating" + (result.extra["reviews"]?.let { " ($it)" } ?: ""))
                    }
                    result.extra["seller"]?.let { add("Seller: $it") }
                    result.extra["availability"]?.let { add(it) }
                    // Type is shown only for place results.
                    result.extra["type"]?.takeIf { it.isNotBlank() && result.kind == ResultKind.PLACE }?.let { add(it) }
                    // Opening hours.
                    result.extra["hours"]?.let { add("Hours: $it") }
                    // Jobs add their own meta parts.
                    if (result.kind == ResultKind.JOB) addAll(jobMeta(result))
                }
                // With no parts present, the meta line is omitted instead of drawn empty.
                if (chips.isNotEmpty()) {
                    Text(chips.joinToString(" · "), color = CardInk, fontSize = 12.sp, maxLines = 2)
                }
            }
            // Thumbnails are shown for every kind except plain web results.
            result.image?.takeIf { it.isNotBlank() && result.kind != ResultKind.WEB }?.let { src ->
                Spacer(Modifier.width(8.dp))
                // Videos and shorts get a 96x60 crop; other media 96x72.
                val isShort = result.kind == ResultKind.VIDEO || result.kind == ResultKind.SHORT
                // The spacer is inside the same let, so a card without a thumbnail leaves no gap
                // on the right.
                AsyncImage(
                    model = src,
                    contentDescription = null,
                    modifier = Modifier.size(96.dp, if (isShort) 60.dp else 72.dp).clip(RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Crop,
                )
            }
        }

        // Provenance: engine labels for this result and the other providers that also returned it.
        val engines = Fusion.labelsOf(result)
        val also = Fusion.alsoFrom(result)
        // The provenance row is drawn only when there is at least one engine label or extra
        // provider.
        if (engines.isNotEmpty() || also.isNotEmpty()) {
            // Horizontal scrolling keeps many engine chips on one line instead of wrapping.
            androidx.compose.foundation.layout.Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp).horizontalScroll(androidx.compose.foundation.rememberScrollState()),
            ) {
                engines.forEach { name ->
                    Text(
                        name,
                        color = Color(0xFF37474F),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color(0xFFECEFF1))
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                    )
                }
                if (also.isNotEmpty()) {
                    Text(
                        "Also: " + also.joinToString(", "),
                        color = CardMuted,
                        fontSize = 10.sp,
                        maxLines = 1,
                    )
                }
            }
        }

        // Footer: source and date (job dates for jobs), then the per-card actions and an Open button.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Non-job results use the source, or the domain when the source is blank.
            val posted = if (result.kind == ResultKind.JOB) jobDates(result)
                else "${result.source.ifBlank { result.domain }} · ${resultDateLabel(result)}"
            Text(
                posted,
                color = CardMuted,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // Actions run in the footer's RowScope, between the weighted date text and Open, so
            // the date text shrinks to make room for them.
            actions?.invoke(this)
            TextButton(onClick = onOpen, contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp)) {
                Text("Open ↗", fontSize = 12.sp)
            }
        }
    }
}

private val CardInk = Color(0xFF1B1F2A)
private val CardMuted = Color(0xFF4A5060)
private val LinkBlue = Color(0xFF1A0DAB)
private val UrlGreen = Color(0xFF0B6E2A)
