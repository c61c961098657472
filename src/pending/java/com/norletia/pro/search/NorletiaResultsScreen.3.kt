package com.norletia.pro.search

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.norletia.pro.search.engine.AResult
import com.norletia.pro.search.engine.ResultKind

// Text colours used on result cards.
private val CardInk = Color(0xFF1B1F2A)
private val CardMuted = Color(0xFF4A5060)

@Composable
private fun ImageCard(
    r: AResult,
    onOpen: () -> Unit,
) {
    val gridInk = CardInk
    val gridMuted = CardMuted
    // Clipping comes before background and clickable, so the fill and the touch ripple both keep
    // the rounded corners.
    Column(
        Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(Color.White)
            .clickable(onClick = onOpen),
    ) {
        // The 16:12 (4:3) box keeps cards a fixed height; the grey background shows until the
        // image loads or when it fails.
        AsyncImage(
            model = r.image,
            contentDescription = r.title,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 12f)
                .background(Color(0xFFEFF2F7)),
            contentScale = ContentScale.Crop,
        )
        Column(Modifier.padding(6.dp)) {
            Text(
                r.title,
                color = gridInk,
                fontSize = 11.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // A missing or non-numeric value becomes 0, which hides the size suffix instead of
            // throwing.
            val w = r.extra["width"]?.toIntOrNull() ?: 0
            val h = r.extra["height"]?.toIntOrNull() ?: 0
            // A blank domain falls back to the source name.
            val site = r.domain.takeIf { it.isNotBlank() } ?: r.source
            // The size suffix appears only when both sides are positive, so a zero or missing side
            // drops it entirely. For example, width "1920" and height "1080" give " · 1920×1080".
            val dims = if (w > 0 && h > 0) " · ${w}×$h" else ""
            Text(
                site + dims,
                color = gridMuted,
                fontSize = 10.sp,
                maxLines = 1,
            )
            Text(
                "${r.source} · ${resultDateLabel(r)}",
                color = gridMuted,
                fontSize = 9.sp,
                maxLines = 1,
            )
        }
    }
}

/**
 * This exhaustive when must cover every ResultKind, so adding a constant without a label fails to
 * compile. ANSWER shows as "Summary".
 */
private fun kindLabel(k: ResultKind): String = when (k) {
    ResultKind.WEB -> "Web"
    ResultKind.NEWS -> "News"
    ResultKind.IMAGE -> "Image"
    ResultKind.VIDEO -> "Video"
    ResultKind.SHORT -> "Short"
    ResultKind.PRODUCT -> "Product"
    ResultKind.PLACE -> "Place"
    ResultKind.ANSWER -> "Summary"
    ResultKind.CODE -> "Code"
    ResultKind.FORUM -> "Forum"
    ResultKind.BOOK -> "Book"
    ResultKind.PAPER -> "Paper"
    ResultKind.STORE_LINK -> "Store search"
    ResultKind.JOB -> "Job"
}
