/*
 * Renders one tappable track row in a rounded white card with a thin border. The track at
 * items[index] supplies the title and artist, a tap calls onPlay with queue and index, and the
 * trailing button hands the track to onMore.
 */
package com.norletia.pro.music

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Simple track row: title and artist, tap to play, trailing button for more actions.
 */
@Composable
fun SimpleTrackItem(
    index: Int,
    items: List<Track>,
    onPlay: (List<Track>, Int) -> Unit,
    queue: List<Track>,
    onMore: (Track) -> Unit
) {
    // items[index] must be in range, or this throws before anything is drawn.
    val t = items[index]
    // The first vertical padding sits outside the card and outside the tap area, while the start
    // padding comes after clickable, so the card's left inset is still tappable.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White)
            .border(1.dp, Color(0xFFE3E8EF), RoundedCornerShape(14.dp))
            .clickable { onPlay(queue, index) }
            .padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weighted column takes the width the button leaves, and single-line ellipsis keeps
        // long text from pushing the button off.
        Column(Modifier.weight(1f).padding(vertical = 10.dp)) {
            Text(
                t.title, color = Ink, fontSize = 15.sp,
                overflow = TextOverflow.Ellipsis, maxLines = 1
            )
            Text(
                t.artist, color = Muted, fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis, maxLines = 1
            )
        }
        TextButton(onClick = { onMore(t) }) { Text("More", color = Muted, fontSize = 12.sp) }
    }
}
