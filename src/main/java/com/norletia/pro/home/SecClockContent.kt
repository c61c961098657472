package com.norletia.pro.home

import android.app.Activity
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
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
    // Light icons (true) on the activity's status bar, dark ones otherwise.
    val window = (LocalContext.current as? Activity)?.window
    fun setStatusBarIcons(light: Boolean) {
        window?.let { WindowCompat.getInsetsController(it, it.decorView).isAppearanceLightStatusBars = !light }
    }
    // SideEffect runs after every successful recomposition, so the status bar icon call repeats on
    // each recompose, and only for these five layouts; any other layout leaves the icons alone
    // here.
    SideEffect {
        if (state.homeLayout == HomeLayouts.LayoutId.CENTER_STAGE ||
            state.homeLayout == HomeLayouts.LayoutId.VAULT ||
            state.homeLayout == HomeLayouts.LayoutId.DOSSIER ||
            state.homeLayout == HomeLayouts.LayoutId.RADAR ||
            state.homeLayout == HomeLayouts.LayoutId.WINDSOCK
        ) {
            setStatusBarIcons(true)
        }
    }
    // The last argument is true only when a backdrop is drawn behind the card.
    HomeClockWeather(
        onBackdrop,
        onBackdropMuted,
        { url -> vm.openUrlInNewTab(url) },
        backdrop != null,
    )
    Spacer(Modifier.height(10.dp))
}
