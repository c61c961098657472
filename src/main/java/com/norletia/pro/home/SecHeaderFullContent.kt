/*
 * Lays out the full header lockup inside the caller's column: a centred row of a small circular
 * logo beside the wordmark, then one caption-or-gap line below. The palette is the only parameter
 * and feeds both the wordmark and the caption line, while fonts and animation settings are read
 * from NextGen.
 */
package com.norletia.pro.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.nextgen.NextGen
import com.norletia.pro.ui.theme.NorleTiaWordmark
import com.norletia.pro.ui.theme.NorletiaColors
import com.norletia.pro.ui.theme.NorletiaLogo
import com.norletia.pro.ui.theme.TrendingPalette

/**
 * The full-lockup header: logo with the NorleTia wordmark, then the palette's
 * motif caption, or a plain spacer when the caption is blank.
 */
@Composable
fun ColumnScope.SecHeaderFullContent(palette: TrendingPalette) {
    // Vertical centring keeps the 21dp logo on the midline of the wordmark, whatever height the
    // wordmark takes.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Size is applied before the circular clip, so the 21dp square is cut to a 21dp disc.
        NorletiaLogo(
            "NxT PrO",
            Modifier
                .size(21.dp)
                .clip(CircleShape),
            ContentScale.Fit,
            null,
            true
        )
        Spacer(Modifier.width(8.dp))
        NorleTiaWordmark(
            palette,
            38,
            NextGen.brandFonts,
            NextGen.animations,
            Modifier
        )
    }
    // A label that is empty or only whitespace takes the spacer branch, so no blank caption line
    // is drawn.
    if (palette.motifLabel.isNotBlank()) {
        // The caption is held to one ellipsised line, so a long label cannot push the content
        // below further down.
        Text(
            palette.motifLabel,
            Modifier
                .fillMaxWidth()
                .padding(bottom = 12.dp),
            color = NorletiaColors.readableMuted,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 1.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center
        )
    } else {
        // The gap matches the caption's 12dp bottom padding, so the next block starts with the
        // same spacing under either branch.
        Spacer(Modifier.height(12.dp))
    }
}
