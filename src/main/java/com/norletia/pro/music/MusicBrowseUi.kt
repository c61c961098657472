/*
 * Compose screens for browsing a music library: a mixes pane, a grouped browse pane with drill-in,
 * a shared track list, a per-track actions sheet and a queue sheet. Tracks come in as plain lists.
 * Play and per-track menu requests go back out through the onPlay(list, index) and onMore(track)
 * callbacks. The panes themselves keep only selection state in remember: the chosen mix, the
 * grouping kind and the opened group. Play-all buttons pass index 0, and tapping a row passes that
 * row's index within the list currently shown.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.norletia.pro.music

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.ui.overlay.ModalBottomSheet

/**
 * Music browsing panes: mixes (most played, favourites, forgotten, ...),
 * grouped browsing, the per-track actions sheet and the queue sheet.
 */

internal val Ink = Color(0xFF14202E)
/**
 * Muted is the secondary text colour for artists, counts and empty-state hints, while Ink is used
 * for titles and headers.
 */
internal val Muted = Color(0xFF4F5D6E)

/**
 * Starts on MOST_PLAYED and shows one chip per MusicMixes.Mix value above the tracks of the
 * selected mix.
 */
@Composable
fun MusicMixesPane(
    tracks: List<Track>, favs: Set<String>, modifier: Modifier,
    onPlay: (List<Track>, Int) -> Unit, onMore: (Track) -> Unit,
) {
    val ctx = LocalContext.current
    // Held with remember rather than rememberSaveable, so the chosen mix resets to MOST_PLAYED
    // after a configuration change.
    var mix by remember { mutableStateOf(MusicMixes.Mix.MOST_PLAYED) }
    // Play counts, last-played times and the current clock are read only when tracks, favs or mix
    // change, so new plays do not reorder an open mix until one of those keys changes.
    val list = remember(tracks, favs, mix) {
        MusicMixes.mix(mix, tracks, MusicStats.counts(ctx), favs, MusicStats.lastPlayed(ctx), System.currentTimeMillis())
    }
    Column(modifier) {
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (m in MusicMixes.Mix.values()) {
                FilterChip(selected = mix == m, onClick = { mix = m }, label = { Text(m.title) }, modifier = Modifier.testTag("mix_" + m.name))
            }
        }
        // Empty results get a hint specific to the three named mixes; every other mix falls back
        // to the generic message.
        if (list.isEmpty()) {
            Text(
                when (mix) {
                    MusicMixes.Mix.MOST_PLAYED -> "Play some songs — your most played appear here."
                    MusicMixes.Mix.FAVOURITES -> "No favourites yet — tap ♥ on a song."
                    MusicMixes.Mix.FORGOTTEN -> "Nothing forgotten yet."
                    else -> "No songs found."
                },
                Modifier.padding(24.dp), color = Muted,
            )
        } else {
            Row(Modifier.padding(horizontal = 14.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(mix.title + " · " + list.size + " songs", Modifier.weight(1f), color = Ink, fontWeight = FontWeight.SemiBold)
                // Play all starts the whole computed mix from its first track.
                FilledTonalButton(onClick = { onPlay(list, 0) }) { Text("▶ Play all") }
            }
            // weight(1f) gives the list whatever height remains in the Column below the chips and
            // header.
            SimpleTrackList(list, Modifier.weight(1f), onPlay, onMore)
        }
    }
}

@Composable
fun MusicBrowsePane(
    tracks: List<Track>, modifier: Modifier,
    onPlay: (List<Track>, Int) -> Unit, onMore: (Track) -> Unit,
) {
    // Grouping starts at FOLDER, and open holds the group being viewed; null means the list of
    // groups is shown.
    var kind by remember { mutableStateOf(MusicGroups.Kind.FOLDER) }
    var open by remember { mutableStateOf<MusicGroups.Group?>(null) }
    val list = remember(tracks, kind) { MusicGroups.group(kind, tracks) }
    Column(modifier) {
        // Group-by chips, horizontally scrolling.
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (k in MusicGroups.Kind.values()) {
                // Changing the kind also clears open, so a group built under the previous kind is
                // never left on screen.
                FilterChip(selected = kind == k, onClick = { kind = k; open = null }, label = { Text(k.title) }, modifier = Modifier.testTag("browse_" + k.name))
            }
        }
        // Copying the delegated state into a local val lets the null check smart-cast g for the
        // rest of the branch.
        val g = open
        if (g != null) {
            Row(Modifier.padding(horizontal = 14.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Back button returns to the group list and is labelled with the current kind's
                // title.
                TextButton(onClick = { open = null }) { Text("‹ " + kind.title) }
                Text(
                    MusicGroups.shortName(kind, g.name),
                    Modifier.weight(1f), color = Ink, fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                )
                FilledTonalButton(onClick = { onPlay(g.tracks, 0) }) { Text("▶ Play all") }
            }
            SimpleTrackList(g.tracks, Modifier.weight(1f), onPlay, onMore)
        } else {
            // The bottom content padding leaves 90dp of empty space after the last group row.
            LazyColumn(Modifier.weight(1f).padding(horizontal = 10.dp), contentPadding = PaddingValues(bottom = 90.dp)) {
                // Keys combine kind and group name, so group names must be distinct within one
                // kind, because LazyColumn requires unique keys.
                itemsIndexed(list, key = { _, group -> kind.name + ":" + group.name }) { _, group ->
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable { open = group }
                            .padding(horizontal = 12.dp, vertical = 12.dp).testTag("group_" + group.name),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(MusicGroups.shortName(kind, group.name), Modifier.weight(1f), color = Ink, overflow = TextOverflow.Ellipsis, maxLines = 1, softWrap = false)
                        Text("" + group.tracks.size + " songs", color = Muted, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

@Composable
private fun SimpleTrackList(
    list: List<Track>, modifier: Modifier,
    onPlay: (List<Track>, Int) -> Unit, onMore: (Track) -> Unit,
) {
    LazyColumn(modifier.padding(horizontal = 10.dp), contentPadding = PaddingValues(bottom = 90.dp)) {
        // Rows are keyed by track uri, so each list needs distinct uris; i is the position passed
        // to onPlay along with the whole list.
        itemsIndexed(list, key = { _, t -> t.uri }) { i, t ->
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable { onPlay(list, i) }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(t.title, color = Ink, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1)
                    Text(t.artist, color = Muted, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1)
                }
                // The ⋯ target has its own clickable, which takes the tap, so opening the menu
                // does not also start playback from the row.
                Text("⋯", Modifier.clickable { onMore(t) }.padding(6.dp), color = Muted, fontSize = 20.sp)
            }
        }
    }
}

// Per-track actions sheet.

@Composable
fun TrackActionsSheet(t: Track, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    // Uses the app's own ModalBottomSheet from the overlay package, not the Material3 one.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Color.White) {
        Column(Modifier.fillMaxWidth().padding(16.dp).navigationBarsPadding()) {
            Text(t.title, color = Ink, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
            Text(t.artist, color = Muted, fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
            // PlayNextAction and AddToQueueAction are called during composition and each yields
            // the click handler for its button.
            TextButton(onClick = PlayNextAction(ctx, t, onDismiss), Modifier.fillMaxWidth().testTag("act_play_next")) { Text("⏭  Play next") }
            TextButton(onClick = AddToQueueAction(ctx, t, onDismiss), Modifier.fillMaxWidth().testTag("act_add_queue")) { Text("➕  Add to queue") }
            TextButton(onClick = { actionThird(ctx, t, onDismiss) }, Modifier.fillMaxWidth()) { Text("▤  Open in default music app (playlists)") }
        }
    }
}

// Queue sheet with drag-to-reorder rows.

@Composable
fun QueueSheet(st: MusicEngine.State, onDismiss: () -> Unit) {
    // Converts a 60dp row height to pixels at the current density (for example, 60dp at density
    // 2.5 gives 150px) for the queue rows.
    val rowPx = with(LocalDensity.current) { 60.dp.toPx() }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Color.White) {
        // The sheet grows with the queue but stops at 560dp tall, after which the LazyColumn
        // scrolls.
        Column(Modifier.fillMaxWidth().heightIn(max = 560.dp).navigationBarsPadding()) {
            Text("Queue · " + st.queue.size + " songs", Modifier.padding(horizontal = 16.dp, vertical = 4.dp), color = Ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Text("Drag ≡ to reorder", Modifier.padding(horizontal = 16.dp), color = Muted, fontSize = 12.sp)
            LazyColumn(Modifier.fillMaxWidth().testTag("queue_list")) {
                // QueueSheetListContent returns a LazyListScope extension, which is invoked on
                // this scope to emit the queue rows.
                QueueSheetListContent(st, rowPx)(this)
            }
        }
    }
}

/** Hands the track to the device's default music app, then closes the sheet. */
private fun actionThird(ctx: android.content.Context, t: Track, onDismiss: () -> Unit) {
    runCatching {
        // The read-URI grant lets the receiving app open the track's uri, and NEW_TASK allows the
        // start from a non-activity context.
        ctx.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW)
            .setDataAndType(android.net.Uri.parse(t.uri), "audio/*")
            .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION or android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
    }
    onDismiss()
}
