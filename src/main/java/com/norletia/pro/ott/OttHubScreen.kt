/*
 * Renders the OTT hub overlay: a four-column grid of platform tiles with a search box, a
 * continue-watching strip built from browser history, and an edit mode for moving and hiding
 * tiles. OttHubHost shows the screen only while OttHub.open is set, and it turns a tile or chip
 * tap into closing the hub followed by navigation through the view model. OttHubScreen keeps the
 * tile order and hidden set as remembered state loaded from OttHub. Every change replaces that
 * state and is also written back through saveOrder or saveHidden. The visible grid is rebuilt on
 * each recomposition by passing arrange's result through search.
 */
package com.norletia.pro.ott

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.data.model.HistoryEntry

/** Shows the OTT hub while [OttHub.open] is set; opening a link closes the hub and navigates. */
@Composable
fun OttHubHost(vm: BrowserViewModel) {
    // Returning early removes the screen from composition, so its remembered editing flag and
    // query are discarded and start fresh the next time the hub opens.
    if (!OttHub.open) return
    // Browser history drives the continue-watching row.
    val state by vm.state.collectAsState()
    // Both callbacks clear OttHub.open, and onOpen does so before navigating, so the hub is
    // already closed when the browser moves to the URL.
    OttHubScreen(state.history, { url -> OttHub.open = false; vm.navigateTo(url) }, { OttHub.open = false })
}

@Composable
fun OttHubScreen(
    history: List<HistoryEntry>,
    onOpen: (String) -> Unit,
    onClose: () -> Unit,
    fetchIcons: Boolean = true
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Order and hidden are read from storage only when this composable enters composition. Later
    // edits update the in-memory copy first, then persist it, so the two stay in step.
    var order by remember { mutableStateOf(OttHub.loadOrder(ctx)) }
    var hidden by remember { mutableStateOf(OttHub.loadHidden(ctx)) }
    var editing by remember { mutableStateOf(false) }
    // Instant-filter search; empty ⇒ normal grid.
    var query by remember { mutableStateOf("") }
    // Back leaves edit mode first, then closes the hub.
    val onBack = remember<() -> Unit>(onClose) { { if (editing) editing = false else onClose() } }
    // The lambda reads the delegated editing state when it is invoked, not when it is created. It
    // therefore sees the current mode even though it is only rebuilt when onClose changes.
    BackHandler(onBack = onBack)
    // Unlike continueRow, this list is not remembered and is recomputed on every recomposition.
    // The editing flag is passed in, so arrange can return a different list in edit mode.
    val grid = OttHub.search(OttHub.arrange(order, hidden, editing), query)
    // Recomputed only when history or the hidden set change.
    val continueRow = remember(history, hidden) { OttHub.continueRow(history, hidden) }

    // Fetch brand icons once; skipped when fetchIcons is false.
    LaunchedEffect(Unit) { if (fetchIcons) OttHub.PLATFORMS.forEach { OttIcons.ensure(ctx, it, scope) } }

    // The alpha of 0xF2 on each gradient stop leaves the backdrop slightly translucent over the
    // browser.
    val modifier = Modifier
        .fillMaxSize()
        .background(Brush.verticalGradient(listOf(Color(0xF20B1020), Color(0xF2141A33), Color(0xF20B1020))))
        .testTag("ott_hub")
    Box(
        // Consumes taps on the backdrop without any indication.
        modifier = modifier
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
    ) {
        // Four fixed columns. The header item and the trailing spacer use maxLineSpan, so each
        // takes a full row above or below the tiles.
        LazyVerticalGrid(
            columns = GridCells.Fixed(4),
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 14.dp),
            contentPadding = PaddingValues(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Header row: toolbar + search + resume strip (shown while not searching).
            item(span = { GridItemSpan(maxLineSpan) }) {
                Column(Modifier.padding(top = 14.dp, bottom = 4.dp)) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Closes the hub through the same onClose used by Back, so there is no
                        // navigation.
                        OttText("‹ Home", Color.White, 14.sp, Modifier.testTag("ott_close").clip(RoundedCornerShape(6.dp)).background(Color.White.copy(alpha = 0.12f)).clickable(onClick = onClose).padding(horizontal = 10.dp, vertical = 6.dp))
                        OttText("OTT Hub", Color.White, 17.sp, Modifier.padding(start = 14.dp), fontWeight = FontWeight.Bold)
                        // The weighted empty Box takes the leftover width and pushes the Edit chip
                        // to the right edge.
                        Box(Modifier.weight(1f))
                        // Toggles edit mode, and the chip is highlighted while editing is on.
                        Chip(if (editing) "Done ✓" else "Edit", "ott_edit", on = editing) { editing = !editing }
                    }
                    if (editing) OttText("◀ ▶ to arrange · Hide/Show to toggle", Color(0xFFFBBF24), 11.sp)
                    else OttText("← Back exits", Color.White.copy(alpha = 0.4f), 11.sp)

                    // Instant-filter search (filters as you type).
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it },
                        modifier = Modifier.fillMaxWidth().padding(top = 10.dp, start = 12.dp, end = 12.dp).testTag("ott_search"),
                        placeholder = { OttText("🔍  Search apps & saved videos", Color.White.copy(alpha = 0.6f), 14.sp) },
                        trailingIcon = { if (query.isNotEmpty()) OttText("×", Color.White, 13.sp, Modifier.testTag("ott_search_clear").clip(RoundedCornerShape(6.dp)).background(Color.White.copy(alpha = 0.12f)).clickable { query = "" }.padding(horizontal = 10.dp, vertical = 6.dp)) },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = Color.White, unfocusedTextColor = Color.White,
                            cursorColor = Color.White,
                            focusedBorderColor = Color.White.copy(alpha = 0.5f),
                            unfocusedBorderColor = Color.White.copy(alpha = 0.25f)
                        )
                    )

                    // A query of only spaces counts as blank here, so the continue-watching strip
                    // stays visible even though search still receives the raw query.
                    if (query.isBlank()) {
                        OttText("CONTINUE WATCHING", Color.White.copy(alpha = 0.55f), 11.sp, Modifier.padding(start = 4.dp, top = 10.dp))
                        LazyRow(contentPadding = PaddingValues(start = 4.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            // An empty result shows a single placeholder item instead of leaving
                            // the strip blank.
                            if (continueRow.isEmpty()) {
                                item { OttText("No saved videos yet", Color.White.copy(alpha = 0.4f), 11.sp, Modifier.testTag("ott_continue_empty").padding(vertical = 8.dp)) }
                            } else items(continueRow.size) { i ->
                                val c = continueRow[i]
                                // Test tags use the position in continueRow, not an id, so a tag
                                // moves with the item when the list changes.
                                Chip(c.platform.name, "ott_continue_$i") { onOpen(c.url) }
                            }
                        }
                    }
                }
            }

            // Tile ids serve as lazy-grid keys. Compose requires keys to be unique, so the grid
            // must not hold the same id twice.
            items(grid, key = { it.id }) { p ->
                val isHidden = p.id in hidden
                // Taps open the platform's home URL only outside edit mode. While editing, the
                // same tap does nothing, so the arrow and Hide buttons can be used without
                // navigating.
                Column(
                    Modifier.padding(4.dp)
                        .testTag("ott_app_${p.id}")
                        .clickable { if (!editing) onOpen(p.url) },
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    OttTile(p, 52)
                    // The name is dimmed to 40% alpha for hidden ids. This only shows if the
                    // arranged list includes hidden tiles.
                    OttText(
                        p.name, Color.White.copy(alpha = if (isHidden) 0.4f else 1f), 10.sp, Modifier.padding(top = 3.dp),
                        fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center
                    )
                    if (editing) Row(Modifier.padding(top = 3.dp), horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                        Mini("◀", "ott_left_${p.id}") {
                            val list = order.toMutableList()
                            val from = list.indexOf(p.id)
                            // Moves the id one slot toward the front. Example: with order [a,b,c]
                            // and ◀ on c, from is 2, removeAt(2) yields c, and add(1,c) gives
                            // [a,c,b]. A from of 0 (already first) or -1 (id not in order) does
                            // nothing.
                            if (from > 0) { list.add(from - 1, list.removeAt(from)); order = list; OttHub.saveOrder(ctx, list) }
                        }
                        Mini(if (isHidden) "Show" else "Hide", "ott_hide_${p.id}") {
                            // The add call doubles as the toggle. When add returns false the id
                            // was already hidden, so it is removed instead. A new set is assigned
                            // so the state change triggers recomposition.
                            val h = hidden.toMutableSet(); if (!h.add(p.id)) h.remove(p.id); hidden = h; OttHub.saveHidden(ctx, h)
                        }
                        Mini("▶", "ott_right_${p.id}") {
                            val list = order.toMutableList()
                            val from = list.indexOf(p.id)
                            // This mirrors the left move. Example: with [a,b,c] and ▶ on a, from
                            // is 0 and the result is [b,a,c]. The last item (from equal to
                            // lastIndex) and a missing id (-1) leave the order unchanged.
                            if (from >= 0 && from < list.lastIndex) { list.add(from + 1, list.removeAt(from)); order = list; OttHub.saveOrder(ctx, list) }
                        }
                    }
                }
            }

            // The trailing full-width spacer adds room after the last tile row, on top of the
            // grid's 28dp bottom padding.
            item(span = { GridItemSpan(maxLineSpan) }) {
                Spacer(Modifier.height(8.dp))
            }
        }
    }
}

/** Public tile render (real glyph or gradient). */
@Composable
fun OttTile(p: OttHub.Platform, size: Int) = Tile(p, size)

/** Real brand glyph if cached, else colored gradient + initial. */
@Composable
internal fun Tile(p: OttHub.Platform, size: Int) {
    // The icon is looked up by platform id on every composition, so the tile uses the gradient
    // fallback for as long as the map has no entry.
    val icon = OttIcons.icons[p.id]
    // Corners, inner padding and the fallback letter all scale with size. At 52, the corner radius
    // is 14.56dp, the image padding is 6.24dp and the letter is 21.84sp.
    val shape = RoundedCornerShape((size * 0.28f).dp)
    // Glyph = whole logo on white; fallback = brand gradient + initial.
    val bg = if (icon != null) listOf(Color.White, Color(0xFFEFF2F7))
             else listOf(Color(p.c1), Color(p.c2))
    // The shadow comes before clip in the chain, so it is drawn with the rounded shape and is not
    // cut off by the clip.
    Box(
        modifier = Modifier
            .size(size.dp)
            .shadow(6.dp, shape)
            .clip(shape)
            .background(Brush.linearGradient(bg)),
        contentAlignment = Alignment.Center
    ) {
        if (icon != null) {
            Image(
                bitmap = icon.asImageBitmap(),
                contentDescription = p.name,
                modifier = Modifier.fillMaxSize().padding((size * 0.12f).dp),
                contentScale = ContentScale.Fit
            )
        } else {
            // take(1) on an empty name yields an empty string, so the tile shows only the
            // gradient.
            OttText(p.name.take(1), Color.White, (size * 0.42f).sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * RoundedCornerShape(50) means a 50% corner radius, which gives a pill shape. When on is true, a
 * tinted background replaces the default translucent white.
 */
@Composable
private fun Chip(label: String, testTag: String, on: Boolean = false, onClick: () -> Unit) {
    OttText(
        label, Color.White, 13.sp, Modifier.testTag(testTag)
            .clip(RoundedCornerShape(50))
            .background(if (on) Color(0x8822D3EE) else Color.White.copy(alpha = 0.12f))
            .clickable { onClick() }
            .padding(horizontal = 12.dp, vertical = 7.dp)
    )
}

/**
 * A compact version of Chip with smaller text, padding and corners, used for the per-tile edit
 * controls.
 */
@Composable
internal fun Mini(label: String, testTag: String, onClick: () -> Unit) {
    OttText(label, Color.White, 12.sp, Modifier.testTag(testTag).clip(RoundedCornerShape(6.dp)).background(Color.White.copy(alpha = 0.12f)).clickable { onClick() }.padding(horizontal = 6.dp, vertical = 3.dp))
}

/** Text with the hub's color and size passed positionally. */
@Composable
private fun OttText(text: String, color: Color, sp: TextUnit, modifier: Modifier = Modifier,
                    fontWeight: FontWeight? = null, maxLines: Int = Int.MAX_VALUE,
                    overflow: TextOverflow = TextOverflow.Clip, textAlign: TextAlign? = null) =
    Text(text, modifier = modifier, color = color, fontSize = sp, fontWeight = fontWeight,
        maxLines = maxLines, overflow = overflow, textAlign = textAlign)
