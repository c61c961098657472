package com.norletia.pro.ui.theme

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.R

const val BRAND_WORD = "NxT"
const val BRAND_SUB = "PrO"
const val APP_NAME   = "$BRAND_WORD $BRAND_SUB"

/**
 * The NxT PrO wordmark rendered from the nxtpro_wordmark drawable.
 * On small renders (< 16) it falls back to a gradient text mark so it stays legible.
 */
@Composable
fun ChromeWordmark(
    heightDp: Int,                 // logo height in sp/dp
    modifier: Modifier = Modifier,
    contentDescription: String? = APP_NAME,
) {
    // Below 16 the artwork is replaced by text, and heightDp becomes a font size in sp, so this
    // mark follows the user's font scale while the image follows dp.
    if (heightDp < 16) {
        // tiny surfaces: text gradient fallback
        val grad = Brush.verticalGradient(listOf(Color(0xFFFFFFFF), Color(0xFFE8EDF2), Color(0xFF9AA3AD), Color(0xFFF4F7FA), Color(0xFFB8C0C8)))
        // The text has no space, unlike APP_NAME, and screen readers read it directly because
        // contentDescription is not used here.
        Text(text = "$BRAND_WORD$BRAND_SUB",
            style = TextStyle(brush = grad, fontSize = heightDp.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.5).sp,
                shadow = Shadow(color = Color(0x66C8D4E0), blurRadius = 8f)),
            maxLines = 1,
            modifier = modifier)
    } else {
        // Only the height is fixed; with ContentScale.Fit and wrapContentWidth the width follows
        // the artwork's aspect ratio.
        Image(
            painter = painterResource(R.drawable.nxtpro_wordmark),
            contentDescription = contentDescription,
            contentScale = ContentScale.Fit,
            modifier = modifier.height(heightDp.dp).wrapContentWidth(),
        )
    }
}

/** Tapping the wordmark invokes BrandClick.go. Shows the logo artwork at fontSize height;
 *  palette / useBrandFont / animate do not drive the glyphs. */
@Composable
fun NorleTiaWordmark(palette: TrendingPalette, fontSize: Int = 38, useBrandFont: Boolean = true, animate: Boolean = true, modifier: Modifier = Modifier.fillMaxWidth()) {
    // Logo fills the band, centered. The band is clickable without an indication.
    val interaction = remember { MutableInteractionSource() }
    // indication = null gives no ripple, and a null BrandClick.go makes the tap a no-op. A
    // caller's modifier replaces the fillMaxWidth default.
    Box(
        modifier = modifier.then(Modifier.clickable(interactionSource = interaction, indication = null) { BrandClick.go?.invoke() }),
        contentAlignment = Alignment.Center,
    ) { ChromeWordmark(heightDp = fontSize) }
}
