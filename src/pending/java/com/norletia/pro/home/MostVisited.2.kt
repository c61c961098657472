package com.norletia.pro.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norletia.pro.license.HomeBanner

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun MostVisitedRow(
    history: List<Pair<String, String>>,
    onColor: Color,
    onOpen: (String) -> Unit,
) {
    // Read here because CompositionLocals are only readable during composition; the lambdas below
    // run on Dispatchers.Default and reuse this captured context.
    val ctx = LocalContext.current
    // Recomputed off the composition thread whenever the incoming history changes.
    val visited by produceState(
        initialValue = emptyList<MostVisited.Site>(),
        history,
    ) {
        // produceState keeps its state across key changes, so when history changes the previous
        // list stays on screen until the new pick finishes, and the old coroutine is cancelled.
        value = withContext(Dispatchers.Default) {
            MostVisited.pick(
                history = history,
                hostBad = { host -> MostVisited.hostHarmful(ctx, host) },
                pageBad = { host, url, title -> MostVisited.pageHarmful(host, url, title) },
            )
        }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 14.dp)
            .testTag("home_most_visited"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Falls back to the built-in label when the map has no "highlights" entry.
        Text(
            HomeBanner.uiLabels["highlights"] ?: "Most visited",
            color = onColor,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 4.dp, bottom = 6.dp),
        )
        // Clip comes before background so the translucent fill follows the 20dp corners that the
        // border also draws.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(Color.White.copy(alpha = 0.28f))
                .border(1.dp, Color.White.copy(alpha = 0.5f), RoundedCornerShape(20.dp))
                .padding(horizontal = 8.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            // Also shown before the first pick completes, because the initial state is an empty
            // list.
            if (visited.isEmpty()) {
                Text(
                    text = "Sites you visit most will appear here.",
                    color = onColor,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(vertical = 18.dp),
                )
            }
            // The fixed 62dp width gives every tile the same width for SpaceEvenly; clickable
            // after clip keeps the ripple inside the 12dp corners.
            visited.forEachIndexed { i, site ->
                Column(
                    modifier = Modifier
                        .width(62.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .clickable { onOpen(site.url) }
                        .padding(vertical = 2.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Site icon at a reduced 50dp tile size.
                    ShortcutIcon(name = site.name, url = site.url, idx = i, size = 50)
                    Spacer(Modifier.height(6.dp))
                    // One ellipsized line keeps long names from widening or heightening a tile.
                    Text(
                        site.name,
                        color = onColor,
                        fontSize = 11.sp,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
