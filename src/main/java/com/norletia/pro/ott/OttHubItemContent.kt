/*
 * Draws one grid cell for the platform at index in items: a tile, a one-line centred name, and,
 * while editing is true, a row of three small controls. Outside edit mode a tap on the cell calls
 * onOpen. In edit mode, hidden platforms are dimmed and the controls act on the shared order or
 * hidden state. The cell reads editing.value and hidden.value while composing, so changes to
 * either state recompose it.
 */
package com.norletia.pro.ott

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyGridItemScope.OttHubItemContent(
    items: List<OttHub.Platform>,
    hidden: MutableState<Set<String>>,
    editing: MutableState<Boolean>,
    onOpen: (OttHub.Platform) -> Unit,
    ctx: Context,
    order: MutableState<List<String>>,
    index: Int
) {
    // index must lie in 0 until items.size, or this lookup throws.
    val item = items[index]
    val isHidden = hidden.value.contains(item.id)
    // Editing with the id in hidden gives 0.4. When not editing the alpha is 1, even for a hidden
    // id.
    val alpha = if (editing.value && isHidden) 0.4f else 1f
    Column(
        modifier = Modifier
            .testTag("ott_${item.id}")
            .alpha(alpha)
            .clickable(enabled = !editing.value) { onOpen(item) },
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Tile(item, 58)
        Spacer(Modifier.height(6.dp))
        Text(
            text = item.name,
            color = Color.White,
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center
        )
        if (editing.value) {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // The call builds an action from item, ctx and order, and the trailing () runs it
                // at once on each tap.
                Mini("◀", "ott_left_${item.id}") { OttHubScreenMoveUp(item, ctx, order)() }
                // isHidden is read at composition and passed to the hidden toggle as the state before
                // the tap.
                Mini(
                    if (isHidden) "◌" else "◉",
                    "ott_hide_${item.id}"
                ) { OttHubScreenHiddenToggle(isHidden, item, ctx, hidden)() }
                Mini("▶", "ott_right_${item.id}") { OttHubScreenMoveDown(item, ctx, order)() }
            }
        }
    }
}
