package com.norletia.pro.music

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.ui.glass.Icon
import com.norletia.pro.ui.theme.glossPill

private val InkDark = Color(0xFF0A1F3D)
@Composable
private fun MiniPlayer(track: Track, playing: Boolean, onOpen: () -> Unit) {
    // LocalContext can only be read during composition, so it is captured here for the toggle
    // click lambda.
    val ctx = LocalContext.current
    // Modifier order matters. The shadow comes before the clip so the clip does not cut it off.
    // The clip comes before the background and the click so the ripple stays inside the rounded
    // shape. Padding comes last so the whole row, padding included, responds to taps.
    Row(
        Modifier
            .fillMaxWidth()
            .shadow(10.dp, RoundedCornerShape(22.dp))
            .clip(RoundedCornerShape(22.dp))
            .background(Color.White)
            .border(1.dp, Color(0xFFE3E8EF), RoundedCornerShape(22.dp))
            .clickable(onClick = onOpen)
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Artwork(track, 44.dp, 12.dp, 160)
        Spacer(Modifier.width(10.dp))
        // Weight gives the text only the leftover width, so a long title shortens instead of
        // pushing the buttons off the row.
        Column(Modifier.weight(1f)) {
            Text(
                track.title, color = InkDark, fontWeight = FontWeight.SemiBold, maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The artist is limited to one line but has no ellipsis, so long names are cut off.
            Text(track.artist, color = Color(0xFF4F5D6E), fontSize = 12.sp, maxLines = 1)
        }
        IconButton(onClick = MusicEngine::prev) { Icon(Icons.Filled.SkipPrevious, "Previous", tint = InkDark) }
        Box(
            Modifier.size(44.dp).glossPill(CircleShape).clickable { MusicEngine.toggle(ctx) },
            contentAlignment = Alignment.Center
        ) {
            // The icon follows the caller's `playing` value. Toggling changes it only after the
            // caller recomposes with new state.
            Icon(
                if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow, "Play/pause", tint = Color.White
            )
        }
        IconButton(onClick = MusicEngine::next) { Icon(Icons.Filled.SkipNext, "Next", tint = InkDark) }
    }
}
