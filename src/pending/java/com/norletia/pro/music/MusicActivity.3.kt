package com.norletia.pro.music

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.ui.glass.Icon
import com.norletia.pro.ui.theme.ActiveTrendingTheme
import com.norletia.pro.ui.theme.Gloss

internal val InkDark = Color(0xFF0A1F3D)

// One track in a list: artwork, title, artist and duration, and the favourite and more buttons.
@Composable internal fun TrackRow(track: Track, playing: Boolean, fav: Boolean, onFav: () -> Unit, onMore: (() -> Unit)? = null, onClick: () -> Unit) {
    val P = ActiveTrendingTheme.palette
    // Modifier order matters here. The outer vertical padding sits outside the clip, leaving a gap
    // between rows. Clipping before background and clickable rounds both the fill and the ripple.
    // The inner padding comes after clickable, so the whole card stays tappable.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 3.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .border(1.dp, Color(0xFFE3E8EF), RoundedCornerShape(16.dp))
            .clickable(onClick = onClick).padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Artwork(track, 46.dp, 10.dp, 160); Spacer(Modifier.width(10.dp))
        // Weight takes only the leftover width, so long titles ellipsize instead of pushing the
        // buttons off the row.
        Column(Modifier.weight(1f)) {
            // The row is painted white, so the playing colour goes through readableUnderWhite
            // rather than using P.primary directly.
            Text(track.title, color = if (playing) Gloss.readableUnderWhite(P.primary, 4.5) else InkDark,
                fontSize = 15.sp, fontWeight = if (playing) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(listOf(track.artist, fmt(track.durationMs)).joinToString(" · "), color = Color(0xFF4F5D6E),
                fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        IconButton(onFav) { Icon(if (fav) Icons.Default.Favorite else Icons.Default.FavoriteBorder, "Favourite", tint = Color(if (fav) 0xFFE53950 else 0xFF6B7C90)) }
        // Without onMore the row ends at the favourite button.
        if (onMore != null) IconButton(onMore) { Icon(Icons.Default.MoreVert, "More", tint = Color(0xFF6B7C90)) }
    }
}
