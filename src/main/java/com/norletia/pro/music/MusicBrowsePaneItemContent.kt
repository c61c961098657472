/*
 * Renders one tappable card in a lazy list of music groups, showing the group's name on one line
 * with an ellipsis and its track count. The untyped item list is cast once to groups, and invoke
 * reads the group at the given index. The shared kind state chooses how shortName shortens the
 * name, and tapping the card writes the group into the shared open state.
 */
package com.norletia.pro.music

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class MusicBrowsePaneItemContent(
    private val items: List<*>,
    private val open: MutableState<MusicGroups.Group?>,
    private val kind: MutableState<MusicGroups.Kind>
) {
   /**
    * The cast checks no elements, so the list must hold only groups.
    */
   @Suppress("UNCHECKED_CAST")
   private val typedItems = items as List<MusicGroups.Group>

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
       val group = typedItems[index]
       Row(
           verticalAlignment = Alignment.CenterVertically,
           modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp).clip(RoundedCornerShape(14.dp)).background(Color.White).border(1.dp, Color(0xFFE3E8EF), RoundedCornerShape(14.dp)).clickable {
               open.value = group
           }.padding(14.dp)
       ) {
           Text(
               MusicGroups.shortName(kind.value, group.name),
               color = Ink,
               fontSize = 15.sp,
               fontWeight = FontWeight.Medium,
               maxLines = 1,
               overflow = TextOverflow.Ellipsis,
               modifier = Modifier.weight(1f)
           )
           Text(group.tracks.size.toString(), color = Muted, fontSize = 12.sp)
       }
    }
}
