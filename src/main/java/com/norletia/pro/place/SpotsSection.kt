/*
 * Renders the notable-places list from spotsState, which has three cases. Null shows a loading
 * row, an empty list shows a nothing-found note, and any other list draws one row per spot. Each
 * row is full-width and clickable, with the title on the left and the formatted distance on the
 * right. Tapping a row dismisses the view and opens that spot's url through DismissAndOpenSpotUrl.
 */
package com.norletia.pro.place

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ColumnScope.SpotsSection(
    onDismiss: () -> Unit,
    onOpenUrl: (String) -> Unit,
    spotsState: MutableState<List<Notable.Spot>?>
)  {
    // Read once, so the null check, the empty check and the loop all see the same value.
    val list = spotsState.value
    if (list == null) {
        Loading("Looking for notable places…")
    } else if (list.isEmpty()) {
        Text("No notable places listed on Wikipedia within 10 km.", color = Muted, fontSize = 12.sp)
    } else list.forEach { spot ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    onClick = remember(onDismiss, onOpenUrl, spot) {
                        DismissAndOpenSpotUrl(
                            onDismiss,
                            onOpenUrl,
                            spot
                        )
                    }
                )
                .padding(vertical = 3.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the title all the width left after the distance text, and long
            // titles are cut to one line with an ellipsis.
            Text(
                "✦ ${spot.title}",
                modifier = Modifier.weight(1f),
                color = Ink, fontSize = 13.sp,
                overflow = TextOverflow.Ellipsis, maxLines = 1
            )
            Text(Overpass.formatDistance(spot.distM), color = Muted, fontSize = 11.sp)
        }
    }
}
