/*
 * Draws one suggestion row: a thumbnail with an optional duration badge, then the title and an
 * optional channel name. Tapping the row puts its id in the shared tapped state and asks
 * OnlineNow.play to start that item from src. If play returns false, a toast is shown. The tapped
 * state sets both the highlighted background and the spinner. The spinner stays until src.knownId
 * equals the tapped id.
 */
package com.norletia.pro.music

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.norletia.pro.ui.Notices

object OnlineSuggestItemContent {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
        items: List<*>,
        tapped: MutableState<String>,
        ctx: Context,
        src: OnlineNow.Src,
    ): Unit {
        // The cast throws if the entry at i is not a YtRelated.Item, and i must be within the
        // list's bounds.
        val item = items[i] as com.norletia.pro.music.YtRelated.Item
        // Order of modifiers matters here. Clip comes before background and border, so the fill
        // and outline get the 14dp rounded corners. Clickable comes before the last padding, so
        // the 6dp inset is part of the touch area.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(if (tapped.value == item.id) Color(0xFFE8F0FB) else Color.White)
                .border(1.dp, Color(0xFFE3E8EF), RoundedCornerShape(14.dp))
                .testTag("suggest_" + item.id)
                .clickable(onClick = {
                    tapped.value = item.id
                    if (!OnlineNow.play(ctx, src, item.id, item.provider)) {
                        // tapped has already been set to this id at this point, so the row keeps
                        // its highlight and spinner after the toast. Both stay until src.knownId
                        // equals the tapped id or another row is tapped.
                        Notices.toast(
                            ctx,
                            "Couldn't start this song — open the player and try again"
                        )
                    }
                })
                .padding(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This fixed 120 by 68 dp frame has a dark fill that shows wherever the image has not
            // drawn. Crop scales the image to cover the frame.
            Box(
                modifier = Modifier
                    .width(120.dp)
                    .height(68.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0xFF0A1F3D)),
                contentAlignment = Alignment.TopStart,
            ) {
                AsyncImage(
                    model = item.thumb,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                // A duration that is empty or only whitespace gets no badge.
                if (item.duration.isNotBlank()) {
                    // The badge sits at the bottom-right corner. The padding before clip keeps it
                    // 4dp in from the corner. The padding after background spaces the text inside
                    // the translucent black pill.
                    Text(
                        item.duration,
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(4.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(
                                Color(
                                    0xCC000000
                                )
                            )
                            .padding(horizontal = 4.dp, vertical = 1.dp),
                        color = Color.White,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives this column only the width left after the thumbnail, the 10dp gap
            // and any spinner. Long text is then cut off with an ellipsis instead of pushing the
            // spinner out of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    item.title,
                    color = Color(0xFF0A1F3D),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                // When the channel is blank, this line is left out and only the title shows.
                if (item.channel.isNotBlank()) {
                    Text(
                        item.channel,
                        color = Color(0xFF4F5D6E),
                        fontSize = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }
            // Spinner while the tapped song is not yet the one playing.
            if (tapped.value == item.id && src.knownId != item.id) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
            }
        }
    }

}
