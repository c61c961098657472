package com.norletia.pro.search

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenuItem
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.search.engine.ProviderRegistry
import com.norletia.pro.ui.SolidDropdownMenu
import com.norletia.pro.ui.glass.Icon
import com.norletia.pro.ui.theme.NorletiaColors

private val CardInk = Color(0xFF1B1F2A)

// Shorts bar: a platform count chip that opens a dropdown of shorts platforms,
// followed by a personalization hint line.
@Composable
private fun ShortsBar(state: BrowserUiState, model: BrowserViewModel) {
    var platformsOpen by remember { mutableStateOf(false) }
    val all = ProviderRegistry.shortsPlatforms
    val selected = state.shortsPlatforms
    // Only registry labels are counted, so a selected label missing from the registry never pushes
    // the count past all.size. For example, 2 of 5 registry labels plus one unknown label shows
    // "Platforms (2/5)".
    val pCount = all.count { it.first in selected }

    Row(verticalAlignment = Alignment.CenterVertically) {
        Box {
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color.White)
                    .border(1.dp, Color(0x33000000), RoundedCornerShape(20.dp))
                    .clickable { platformsOpen = true }
                    .padding(horizontal = 12.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Platforms ($pCount/${all.size})", color = CardInk, fontSize = 13.sp)
                Icon(Icons.Default.ArrowDropDown, null, modifier = Modifier.size(16.dp), tint = CardInk)
            }
            // No item click closes the menu, so several platforms can be toggled in one visit.
            // Only dismissal sets platformsOpen back to false.
            SolidDropdownMenu(expanded = platformsOpen, onDismiss = { platformsOpen = false }) {
                Row(Modifier.padding(horizontal = 8.dp)) {
                    // This replaces the whole selection with the registry labels, so any label
                    // outside the registry is dropped.
                    TextButton(onClick = { model.setShortsPlatforms(all.map { it.first }.toSet()) }, content = { Text("Select all") })
                    TextButton(onClick = { model.setShortsPlatforms(emptySet()) }, content = { Text("Clear") })
                }
                all.forEach { (label, providers) ->
                    val enabled = label in selected
                    // The status comes from the first provider only. A platform with no providers,
                    // or a null status, gets no second line.
                    val status = providers.firstOrNull()?.statusLabel(state.providerKeys) ?: ""
                    // The toggle builds on the selection captured at this composition. The state
                    // that comes back from the model then redraws the check marks.
                    DropdownMenuItem(
                        text = {
                            Column {
                                Text(label)
                                if (status.isNotEmpty()) Text(status, fontSize = 11.sp, color = NorletiaColors.textMuted)
                            }
                        },
                        onClick = {
                            val next = if (enabled) selected - label else selected + label
                            model.setShortsPlatforms(next)
                        },
                        leadingIcon = { if (enabled) Text("✓", fontWeight = FontWeight.Bold, color = NorletiaColors.pro) },
                    )
                }
            }
        }

        Spacer(Modifier.width(8.dp))
        // Personalization hint built from the learned interests.
        val interests = state.interestSummary.take(3)
        // weight(1f) gives the hint only the width left over, so ellipsizing keeps the Reset
        // button on screen.
        Text(
            text = if (interests.isEmpty()) "Personalization: learning from what you watch"
            else "For you: ${interests.joinToString(" · ") { it.toString() }}",
            modifier = Modifier.weight(1f),
            color = NorletiaColors.textMuted, fontSize = 11.sp, maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Reset appears only while there are learned interests, which is also when the "For you"
        // text shows.
        if (interests.isNotEmpty()) {
            TextButton(onClick = { model.resetPersonalization() }, contentPadding = PaddingValues(horizontal = 6.dp), content = { Text("Reset", fontSize = 11.sp) })
        }
    }
}
