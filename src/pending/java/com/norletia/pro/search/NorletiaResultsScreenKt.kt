package com.norletia.pro.search

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.search.engine.MoreTabs
import com.norletia.pro.search.engine.SearchTab
import com.norletia.pro.ui.SolidDropdownMenu
import com.norletia.pro.ui.glass.Icon
import com.norletia.pro.ui.theme.NorletiaColors

private val CardInk = Color(0xFF1B1F2A)

// Scrollable row of search tab chips with the "More" dropdown and the Shop chip.
@Composable
private fun SearchTabsRow(
    state: BrowserUiState,
    model: BrowserViewModel,
    onOpenShop: () -> Unit,
) {
    // Menu visibility is plain remembered state, so it resets to closed when this composable
    // leaves the composition.
    val moreOpen = remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // AI is never offered as a chip, and the chips keep the declaration order of
        // SearchTab.entries.
        SearchTab.entries.filter { it != SearchTab.AI }.forEach { t ->
            val selected = state.searchTab == t
            // The Box anchors the "More" dropdown to its chip.
            Box {
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .background(if (selected) NorletiaColors.teal else Color.White)
                        .border(1.dp, if (selected) Color.Transparent else Color(0x33000000), RoundedCornerShape(20.dp))
                        .clickable {
                            // Tapping More only opens the menu; the tab becomes selected once a
                            // menu item is picked.
                            if (t == SearchTab.MORE) moreOpen.value = true else model.setSearchTab(t)
                        }
                        .padding(horizontal = 12.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // After a pick, the More chip shows the chosen sub-tab name instead of its
                    // label, but only while More is the selected tab.
                    val lbl = if (t == SearchTab.MORE && selected && state.searchMore != null)
                        // The ?: keeps the result a non-null String without relying on a smart
                        // cast of state.searchMore.
                        state.searchMore ?: t.label
                    else t.label
                    Text(
                        text = lbl,
                        color = if (selected) NorletiaColors.onTeal else CardInk,
                        fontSize = 13.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    )
                    if (t == SearchTab.MORE) {
                        // No content description, since the chip's text already names it.
                        Icon(
                            imageVector = Icons.Default.ArrowDropDown,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = if (selected) NorletiaColors.onTeal else CardInk,
                        )
                    }
                }
                if (t == SearchTab.MORE) {
                    // The menu's height is capped at 420dp.
                    SolidDropdownMenu(
                        expanded = moreOpen.value,
                        onDismissRequest = { moreOpen.value = false },
                        modifier = Modifier.heightIn(max = 420.dp),
                    ) {
                        // Choosing an item selects More with that sub-tab and closes the menu in
                        // one step.
                        MoreTabs.all.forEach { m ->
                            DropdownMenuItem(
                                text = { Text(m) },
                                onClick = {
                                    model.setSearchTab(SearchTab.MORE, m)
                                    moreOpen.value = false
                                },
                            )
                        }
                    }
                }
            }
        }
        // Shop small chip
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(Color.White)
                .border(1.dp, Color(0x33000000), RoundedCornerShape(20.dp))
                .clickable { onOpenShop() }
                .padding(horizontal = 12.dp, vertical = 7.dp),
        ) {
            // Shop isn't a SearchTab, so it never takes the selected colours.
            Text(text = "Shop", color = CardInk, fontSize = 13.sp)
        }
    }
}
