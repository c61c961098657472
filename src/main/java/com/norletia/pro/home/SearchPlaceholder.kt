/*
 * Draws the idle omnibox placeholder as a single light-weight line in the theme's pop ink colour,
 * with text and size set by the AI-mode flag.
 */
package com.norletia.pro.home

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.norletia.pro.data.model.SearchEngine
import com.norletia.pro.ui.theme.Frost

/** Idle-omnibox placeholder text: "Ask Norletia AI…" in AI mode, else the chosen engine name. */
internal class SearchPlaceholder(
    private val aiMode: Boolean,
    private val engine: SearchEngine,
) {
    @Composable
    operator fun invoke() {
        // AI mode shows a fixed prompt at 12sp. Otherwise it shows the engine's name at 14sp,
        // capped to one line.
        Text(
            if (aiMode) "Ask Norletia AI…" else engine.name,
            color = Frost.popInk,
            fontSize = if (aiMode) 12.sp else 14.sp,
            fontWeight = FontWeight.Light,
            maxLines = 1,
        )
    }
}
