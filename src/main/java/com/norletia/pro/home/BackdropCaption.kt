/*
 * Renders one lazy-list item: a small credit for the current backdrop, which opens the backdrop's
 * page through vm.navigateTo when tapped, followed by a fixed bottom gap. The class captures its
 * inputs when it is built. Its invoke operator is an extension on LazyItemScope, so it is called
 * from inside an item block.
 */
package com.norletia.pro.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.ui.theme.ThemeBackdrops

internal class BackdropCaption(
    private val backdrop: ThemeBackdrops.Backdrop?,
    private val onBackdropMuted: Color,
    private val newsMore: MutableState<Boolean>,
    private val state: BrowserUiState,
    private val onBackdrop: Color,
    private val vm: BrowserViewModel,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Reads the state so this item recomposes when it changes.
        newsMore.value
        // With no backdrop the credit is skipped, but the 120 dp spacer below still appears.
        if (backdrop != null) {
            // Joins title, artist, license and source into one line, and the Text cuts it off
            // after two lines.
            val s = "Background: ${backdrop.displayTitle} — ${backdrop.artist} · ${backdrop.license} · ${backdrop.source}"
            Text(s, color = onBackdropMuted, fontSize = 10.sp, maxLines = 2,
                modifier = Modifier.fillMaxWidth().clickable { vm.navigateTo(backdrop.pageUrl) }.padding(vertical = 6.dp))
        }
        Spacer(Modifier.height(120.dp))
    }
}
