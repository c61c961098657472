package com.norletia.pro.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.license.HomeBanner
import com.norletia.pro.ui.theme.NorletiaColors
import com.norletia.pro.ui.theme.ActiveTrendingTheme
import com.norletia.pro.ui.theme.GlossTone
import com.norletia.pro.ui.theme.glossSurface

/** One home section with its 3D-rotate modifier [card], on a glass card when [withCards] is set. */
@Composable
internal fun HomeSection(withCards: Boolean, card: Modifier, sec: @Composable ColumnScope.() -> Unit) {
    val m = Modifier.fillMaxWidth().then(card)
    Column(
        if (withCards) m.glossSurface(RoundedCornerShape(22.dp), GlossTone.Glass, 4.dp, ActiveTrendingTheme.palette.bright.copy(alpha = 0.55f)).padding(12.dp) else m,
        content = sec,
    )
}

/** The admin banner (HomeBanner) when one is live: an image, or a looping video; a tap opens its link. */
@Composable
internal fun BannerHost(banner: HomeBanner.B?, onClick: (String) -> Unit) {
    val b = banner ?: return
    HomeBanner.Media(b, Modifier.fillMaxWidth().aspectRatio(16f / 9f), video = { url, tap -> AdminBannerVideo(url, tap, b.crop) }, onOpen = onClick)
}

/**
 * The highlights strip: one highlight a page ([BrowserUiState.highlightPage]); a swipe pages on,
 * a tap opens the story, the dots pick a page.
 */
@Composable
internal fun SecHighlights(state: BrowserUiState, vm: BrowserViewModel) {
    val page = state.highlightPage
    val item = state.highlights.getOrNull(page) ?: return
    Spacer(Modifier.height(14.dp))
    Column(
        Modifier.fillMaxWidth().pointerInput(page) { SecHighlightsDragScope(vm, page)(this) }
            .clickable(onClick = SecHighlightsNavigate(vm, item)).padding(vertical = 6.dp),
    ) {
        Text("${item.emoji} ${item.title}", color = NorletiaColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Text(item.source, color = NorletiaColors.textMuted, fontSize = 11.sp, maxLines = 1)
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        state.highlights.indices.take(8).forEach { i ->
            Box(Modifier.padding(3.dp).size(if (i == page) 8.dp else 6.dp).clip(CircleShape)
                .background(if (i == page) NorletiaColors.textPrimary else NorletiaColors.textMuted)
                .clickable(onClick = SecHighlightsSetPage(vm, i)))
        }
        TextButton(onClick = SecHighlightsNextPage(vm)) { Text("Next", fontSize = 12.sp) }
    }
}
