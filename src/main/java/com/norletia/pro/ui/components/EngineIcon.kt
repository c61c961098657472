/*
 * Draws a small square search-engine badge: a fixed glyph centred on a light rounded background,
 * with the glyph's font size scaled from the badge size.
 */
package com.norletia.pro.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.data.model.SearchEngine

const val SEARCH_SIGN = "\uD83D\uDD0D"

/**
 * Ícone leve de mecanismo de busca: uma lupa sobre fundo arredondado.
 * [engine] não é usado na renderização.
 */
@Composable
fun EngineIcon(engine: SearchEngine, size: Dp = 24.dp, corner: Dp = 7.dp) {
    val backgroundColor = Color(0xFFEFF3F8)
    // Clipping comes before the background so that the fill follows the rounded corners, because
    // modifiers apply in order.
    Box(
        modifier = Modifier.size(size).clip(RoundedCornerShape(corner)).background(backgroundColor),
        contentAlignment = Alignment.Center,
    ) {
        // The font size is 58% of the box edge, so 24.dp gives about 13.9sp. The box is measured
        // in dp but the text in sp, so a larger system font can make the glyph overflow.
        Text(SEARCH_SIGN, color = Color(0xFF1E4E8C), fontSize = (size.value * 0.58f).sp)
    }
}
