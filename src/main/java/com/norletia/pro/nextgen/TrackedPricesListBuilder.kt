/*
 * Builds the rows of a lazy list of tracked prices, one clickable card per entry. It reads the
 * list from the State once per call, and each row is keyed by TrackedPriceIdKey. Tapping a card
 * runs OpenTrackedPageAction for that entry, and its button runs UntrackAction with the context.
 */
package com.norletia.pro.nextgen

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.shop.PriceTracker
import com.norletia.pro.shop.TrackedPrice
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Item list of TrackedPricesPanel's LazyColumn: one card per tracked price.
 */
private class TrackedPricesListBuilder(
    private val trackedPrices: State<List<TrackedPrice>>,
    private val vm: BrowserViewModel,
    private val ctx: Context,
) : (LazyListScope) -> Unit {
    override fun invoke(p1: LazyListScope) {
        // Read once so the item count, the key lookup and the row content all index into the same
        // list.
        val trackedPrices = trackedPrices.value
        val vm = vm
        val ctx = ctx
        p1.items(trackedPrices.size, key = { idx -> TrackedPriceIdKey(trackedPrices[idx]) }, contentType = { null }) { index ->
              val p = trackedPrices[index]
              Column(Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 0.dp, vertical = 4.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color.White.copy(alpha = 0.85f))
                            .clickable(onClick = OpenTrackedPageAction(vm, p))
                            .padding(10.dp)) {
                Text(text = p.title, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                val store = p.store
                val cur = PriceTracker.format(p.price, p.currency)
                // A null previous price means there is no earlier price to compare with, and
                // nothing is added to the line.
                val res = p.previous?.toDouble()
                // Previous price is shown only when it differs from the current one
                val res_1 = if (res != null) {
                      // Example: previous 20.0 and price 18.0 add " (was …)". An equal or missing
                      // current price adds an empty string.
                      if (p.price == null || res == p.price) ""
                      else " (was " + PriceTracker.format(res, p.currency) + ")"
                    } else null
                // The null case from res_1 becomes empty here, so the line is then just store ·
                // current price.
                Text(text = store + " · " + cur + res_1.orEmpty(), color = PanelInk, fontSize = 13.sp)
                // A checkedAt of zero or less reads as "not yet". Otherwise it shows day, short
                // month and 24-hour time in the device locale.
                Text(text = "Price checked: " + (if (p.checkedAt > 0L) SimpleDateFormat("d MMM, HH:mm", Locale.getDefault()).format(Date(p.checkedAt)) else "not yet"), color = PanelMuted, fontSize = 11.sp)
                // A blank status adds no extra line to the card.
                if (p.status.isNotBlank()) {
                  Text(text = p.status, color = PanelMuted, fontSize = 11.sp)
                }
                TextButton(onClick = UntrackAction(ctx, p)) {
                  Text("Stop tracking", fontSize = 13.sp)
                }
            }
          }
    }
}
