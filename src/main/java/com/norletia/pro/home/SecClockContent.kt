package com.norletia.pro.home

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.nextgen.HomeClockWeather
import com.norletia.pro.ui.theme.ThemeBackdrops

/**
 * Clock block: the NextGen clock + weather card. A tap opens its link in a new
 * tab; the card is told whether a backdrop is shown behind it.
 */
@Composable
fun ColumnScope.ClockContent(
    onBackdrop: Color,
    onBackdropMuted: Color,
    backdrop: ThemeBackdrops.Backdrop?,
    state: BrowserUiState,
    vm: BrowserViewModel
) {
    // The last argument is true only when a backdrop is drawn behind the card.
    HomeClockWeather(
        onBackdrop,
        onBackdropMuted,
        { url -> vm.openUrlInNewTab(url) },
        backdrop != null,
    )
    Spacer(Modifier.height(10.dp))
}
