/*
 * Draws the row for the app at index and wires every tap to a small function object. Tapping the
 * row opens the app, and the Pin and Remove buttons call MiniApps. The Pin button's visibility is
 * decided again on each composition.
 */
package com.norletia.pro.nextgen

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.miniapps.MiniApp
import com.norletia.pro.miniapps.MiniApps
import com.norletia.pro.ui.theme.Glass
import java.util.Locale

// One row of the Mini Apps list: initial badge, title and URL, then pin/remove actions.
@Composable
internal fun LazyItemScope.MiniAppItemContent(
    items: List<MiniApp>,
    index: Int,
    vm: BrowserViewModel,
    ctx: Context,
    accent: Int
) {
    // index must lie within items, because an out-of-range index throws from the list lookup.
    val app = items[index]
    // Modifier order matters here. The outer vertical padding spaces rows outside the tap area.
    // clip comes before background and clickable so the fill and ripple follow the rounded
    // corners. The final 10dp padding sits inside the clickable area.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White.copy(alpha = 0.80f))
            .clickable(onClick = MiniAppOpenLambda(vm, app))
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The badge shows the title's first character uppercased with Locale.ROOT, so the result
        // does not depend on the device locale. For example, "maps" gives "M", and an empty title
        // gives an empty badge.
        Text(
            app.title.take(1).uppercase(Locale.ROOT),
            color = Color.White,
            fontWeight = FontWeight.Bold,
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(Glass.accent)
                .padding(horizontal = 12.dp, vertical = 8.dp)
        )
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the text column the width left over after the badge and buttons, so
        // long titles and URLs are ellipsized instead of pushing the buttons aside.
        Column(Modifier.weight(1f)) {
            Text(
                app.title,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            Text(
                app.url,
                fontSize = 11.sp, color = PanelMuted, maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // When canPin returns false the Pin button is left out, while Remove is shown for every
        // row.
        if (MiniApps.canPin(ctx)) {
            // The accent Int is passed unchanged to MiniApps.pin.
            TextButton(onClick = MiniAppPinLambda(ctx, app, accent)) {
                Text("Pin")
            }
        }
        TextButton(onClick = MiniAppRemoveLambda(ctx, app)) {
            Text("Remove")
        }
    }
}
