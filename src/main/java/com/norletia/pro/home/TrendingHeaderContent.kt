/*
 * Builds the home screen's trending header as content for an animated-visibility scope: a
 * centered, full-width column holding the logo, an 8 dp gap and a floating title. The title text
 * comes from the banner's label map, and its color pairs a live logo color with the palette's
 * primary color as the fallback.
 */
package com.norletia.pro.home

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.norletia.pro.license.HomeBanner
import com.norletia.pro.ui.theme.AdaptiveLogo
import com.norletia.pro.ui.theme.NorletiaLogo
import com.norletia.pro.ui.theme.TrendingPalette

internal fun trendingHeaderContent(
    palette: TrendingPalette,
): @Composable AnimatedVisibilityScope.() -> Unit = {
    Column(Modifier.fillMaxWidth().padding(bottom = 18.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
        // The test tag lets UI tests find the logo on the idle home screen.
        NorletiaLogo("NxT PrO", Modifier.size(82.dp).testTag("home_idle_logo"), ContentScale.Fit, null, true, true, true)
        Spacer(Modifier.height(8.dp))
        // If the map has no "header" entry, the title shows the same text as the logo label.
        val headerLabel = HomeBanner.uiLabels["header"] ?: "NxT PrO"
        FloatingTitle(text = headerLabel, liveColor = AdaptiveLogo.homeLiveColor, fallback = palette.primary)
    }
}
