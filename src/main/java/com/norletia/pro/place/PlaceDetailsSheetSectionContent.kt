/*
 * Renders the nearby-places part of a place details sheet from shared Compose state. A scrolling
 * row of category chips writes the chosen category into catState. Below it, nearState and
 * nearLoadingState select one view: a loading line, an error with retry, an empty notice or the
 * result rows. The class never fetches anything itself; it only writes catState and retryState and
 * reads the result states. Each result row gets dial, website, map and directions actions, and
 * actions that open a URL inside the app call onDismiss before onOpenUrl.
 */
package com.norletia.pro.place

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.util.Locale

internal class PlaceDetailsSheetSectionContent(
    private val catState: MutableState<Overpass.Cat>,
    private val nearState: MutableState<Overpass.Result?>,
    private val nearLoadingState: MutableState<Boolean>,
    private val retryState: MutableIntState,
    private val onDismiss: () -> Unit,
    private val onOpenUrl: (String) -> Unit,
    private val ctx: Context,
) {
    /**
     * Draws the chips, then exactly one status branch, and recomposes whenever any state it reads
     * changes.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Category chips
        Row(
            modifier = Modifier.fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            for (c in Overpass.Cat.entries) {
                // Identity comparison works because enum entries are singletons, so only the chip
                // matching catState is highlighted.
                val sel = c === catState.value
                Text(
                    text = c.emoji + " " + c.label,
                    color = if (sel) Color.White else Ink,
                    fontSize = 12.sp,
                    modifier = Modifier.clip(RoundedCornerShape(16.dp))
                        .background(if (sel) Accent else Card)
                        .clickable(onClick = { catState.value = c })
                        .padding(horizontal = 10.dp, vertical = 6.dp)
                        .testTag("chip_" + c.name),
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        // Read once into a local so that the smart cast after the null branch covers the error and
        // list accesses.
        val res = nearState.value
        when {
            // Loading wins over every other branch, so while a fetch runs any earlier result, even
            // an error, is hidden.
            nearLoadingState.value -> {
                Loading("Searching OpenStreetMap…")
            }

            // With no result and no load running, nothing is drawn below the chips.
            res == null -> {}
            res.error != null -> {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier,
                ) {
                    Text(
                        text = res.error,
                        color = Muted,
                        fontSize = 12.sp,
                        modifier = Modifier.weight(1.0f),
                    )
                    TextButton(
                        onClick = { retryState.intValue++ },
                    ) {
                        Text("Retry")
                    }
                }
            }

            res.list.isEmpty() -> {
                Text(
                    text = "No " + catState.value.label.lowercase(
                        Locale.US
                    ) + " found within 25 km on OpenStreetMap.",
                    color = Muted,
                    fontSize = 12.sp,
                )
            }

            else -> {
                run {
                    // Stale results are still listed, with a notice above them.
                    if (res.stale) {
                        Text(
                            text = "Offline — showing saved results.",
                            color = Muted,
                            fontSize = 11.sp,
                        )
                    }
                    val ctx = ctx
                    for (p in res.list) {
                        // Call, website, map and directions actions for the place
                        PoiRow(
                            p,
                            {
                                ctx.startActivity(
                                    Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + p.phone))
                                )
                            },
                            {
                                // Without a website the tap does nothing and the sheet stays open.
                                p.website?.let {
                                    onDismiss()
                                    onOpenUrl(it)
                                }
                            },
                            {
                                // The URI centres on the coordinates and labels the pin with the
                                // encoded name, e.g. geo:1.5,2.5?q=1.5,2.5(Caf%C3%A9).
                                val geo = Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("geo:${p.lat},${p.lon}?q=${p.lat},${p.lon}(${Uri.encode(p.name)})")
                                )
                                // If no installed app handles geo URIs, the sheet is dismissed and
                                // the OpenStreetMap web map opens in-app at zoom 17.
                                if (geo.resolveActivity(ctx.packageManager) != null) {
                                    ctx.startActivity(geo)
                                } else {
                                    onDismiss()
                                    onOpenUrl("https://www.openstreetmap.org/?mlat=${p.lat}&mlon=${p.lon}#map=17/${p.lat}/${p.lon}")
                                }
                            },
                            {
                                // Directions go straight to the web maps URL with the coordinates
                                // as destination, with no resolve check and no dismiss.
                                ctx.startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("https://www.google.com/maps/dir/?api=1&destination=${p.lat},${p.lon}")
                                    )
                                )
                            },
                        )
                    }
                    // The attribution appears only under a non-empty result list.
                    Text(
                        text = "Data © OpenStreetMap contributors (ODbL)",
                        color = Muted,
                        fontSize = 10.sp,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
            }
        }
    }
}
