/*
 * Draws the tappable header row for one section of a lazy list of search engines, with the section
 * title on the left and the engine count plus an arrow on the right. A tap runs an
 * EngineSectionToggleAction built from section, sp and collapsed. The arrow comes from isCollapsed
 * as given at construction, not from reading collapsed, so the caller must pass a value that
 * matches that set.
 */
package com.norletia.pro.ui.components

import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norletia.pro.data.model.SearchEngine
import com.norletia.pro.ui.theme.NorletiaColors

/**
 * filtered is used only for its size, and sp and collapsed are only handed on to the toggle
 * action.
 */
internal class EngineSectionHeaderItem(
    private val section: String,
    private val sp: SharedPreferences,
    private val collapsed: MutableState<Set<String>>,
    private val filtered: List<SearchEngine>,
    private val isCollapsed: Boolean,
) {
    @Composable
    operator fun invoke(item: LazyItemScope): Unit {
        // clip comes before clickable so the ripple stays inside the 8dp rounded shape, and
        // padding comes after it so the padded area also counts as part of the touch target.
        Row(
            modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .clickable(onClick = EnginePickerToggleSection(section, sp, collapsed))
                .padding(start = 4.dp, top = 10.dp, end = 4.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the title fill the spare width, which pushes the count text to the
            // right edge. For example, five engines in a collapsed section show "5  ▸".
            Text(
                text = section,
                modifier = Modifier.weight(1f),
                color = NorletiaColors.accentText,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
            // Engine count followed by a collapsed/expanded indicator
            Text(
                text = filtered.size.toString() + "  " + (if (isCollapsed) "▸" else "▾"),
                color = NorletiaColors.onCardMuted,
                fontSize = 13.sp,
            )
        }
    }
}
