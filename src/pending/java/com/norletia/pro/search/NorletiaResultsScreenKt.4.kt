package com.norletia.pro.search

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.search.engine.CompareSources

/**
 * Tapping a claim passes its url to onOpen; the card does not open it itself.
 */
@Composable
private fun CompareSourcesCard(
    conflicts: List<CompareSources.Conflict>,
    onOpen: (String) -> Unit,
) {
    // Expansion is remembered only while the card stays in composition, so it resets to collapsed
    // afterwards.
    var expanded by remember { mutableStateOf(false) }
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFFFFF8E1))
            .border(1.dp, Color(0x33FFA000), RoundedCornerShape(12.dp))
            .padding(12.dp),
    ) {
        Text(
            "⚖ Information differs between sources",
            color = CardInk, fontSize = 14.sp, fontWeight = FontWeight.Bold,
        )
        Text(
            "Values below are quoted from the result snippets — check the sources " +
                "before relying on them.",
            color = CardMuted, fontSize = 11.sp,
        )
        // Only the first two conflicts are listed until the card is expanded
        val shown = if (expanded) conflicts else conflicts.take(2)
        shown.forEach { c ->
            Spacer(Modifier.height(6.dp))
            Text(c.attribute, color = CardInk, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            // Each conflict shows at most six claims, and expanding does not lift this cap; it
            // only widens the conflict list.
            c.claims.take(6).forEach { claim ->
                Text(
                    "• ${claim.display} — ${claim.source}",
                    color = Color(0xFF0B6BCB), fontSize = 12.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .clickable { onOpen(claim.url) }
                        .padding(vertical = 1.dp),
                )
            }
        }
        // With two or fewer conflicts everything is already shown, so no toggle appears; an empty
        // list still renders the header and warning.
        if (conflicts.size > 2) {
            TextButton(onClick = { expanded = !expanded }) {
                // The count is of conflicts, not claims: five conflicts read "Show all 5".
                Text(if (expanded) "Show less" else "Show all ${conflicts.size}")
            }
        }
    }
}

private val CardInk = Color(0xFF1B1F2A)
private val CardMuted = Color(0xFF4A5060)
