/*
 * Fetches songs related to the current online source and shows them as an "Up next" list, together
 * with artwork lookup and a compact bar for the active source. OnlineSuggestions shows the cached
 * list first, then refetches on the IO dispatcher through upNextItems whenever the source key
 * changes or the user taps refresh, and finally hands the result to OnlineNow.warm. Tapping a row
 * highlights it and starts playback through OnlineNow.play. rememberOnlineArt prefers artwork
 * derived from the URL's id and only goes to the network when none comes out. ActiveSourceBar
 * keeps no state and is driven entirely by its arguments and callbacks.
 */
package com.norletia.pro.music

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.norletia.pro.ui.glass.Icon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

/** Routes to the right source's suggestion endpoint. */
suspend fun upNextItems(src: OnlineNow.Src, id: String, hl: String): List<YtRelated.Item> {
    // Only ONLINE sources pass their provider, and every other kind passes null. The provider
    // choice is then left to OnlineProviders.upNext along with the id, title and artist.
    val prov = if (src.kind == OnlineNow.Kind.ONLINE) src.prov else null
    return OnlineProviders.upNext(prov, id, src.title, src.artist, hl)
}

/** Network artwork for [url]; empty when the lookup fails. */
suspend fun fetchArtwork(p: OnlineProvider, url: String): String =
    runCatching { p.artworkNet(url) }.getOrDefault("")

/**
 * Online autoplay: the "Up next" list of songs related to the current online source,
 * and the mini source bar.
 */

@Composable
fun OnlineSuggestions(
    src: OnlineNow.Src, modifier: Modifier, onShowMine: () -> Unit
) {
    val ctx = LocalContext.current
    // The reload counter is a produceState key, so each increment from the refresh button restarts
    // the fetch and cancels any fetch still running.
    var reload by remember { mutableStateOf(0) }
    var loading by remember { mutableStateOf(true) }
    // Holds the id of the last tapped row so that row's title is drawn in the highlight colour.
    var tapped by remember { mutableStateOf("") }
    // The initial value is the source's cached list passed through OnlineNow.safe, so earlier
    // results appear at once while the producer refetches. The producer restarts whenever src.key
    // or reload changes.
    val items by produceState(OnlineNow.safe(src.cachedList() ?: emptyList()), src.key, reload) {
        loading = true
        // The first load runs with reload 0, so YtRelated.forget is only called on a manual
        // refresh, and only when a known id exists.
        if (reload > 0 && src.knownId.isNotBlank()) YtRelated.forget(src.knownId)
        // A blank knownId falls back to the video id of the page's tab for PAGE sources. Other
        // kinds then send an empty id.
        val baseId = src.knownId.ifBlank {
            if (src.kind == OnlineNow.Kind.PAGE) OnlineNow.pageVideoId(src.tabId) else ""
        }
        // The default locale's language code is sent as hl, and "en" is used when that code is
        // blank.
        val lang = Locale.getDefault().language.ifBlank { "en" }
        // The fetched list replaces whatever was shown before, including the cached list.
        value = withContext(Dispatchers.IO) {
            upNextItems(src, baseId, lang)
        }
        loading = false
        // Warm the caches from the fetched list
        OnlineNow.warm(ctx, src, value)
    }

    Column(modifier = modifier.fillMaxWidth().testTag("music_online_suggest"),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Up next · like this song", color = Color(0xFF0A1F3D), fontWeight = FontWeight.Bold, fontSize = 16.sp)
                Text(src.title.ifBlank { "Online music" }, color = Color(0xFF4F5D6E), fontSize = 12.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                val prov = src.prov
                // The note is shown only for an ONLINE source whose provider reports no
                // suggestions of its own, telling the user the list comes from YouTube instead.
                if (src.kind == OnlineNow.Kind.ONLINE && prov != null && !prov.suggests) {
                    Text("${prov.name} has no free related list — similar songs from YouTube",
                        color = Color(0xFF6B7C90), fontSize = 11.sp, maxLines = 1)
                }
            }
            // "Open in <provider>" chip, only shown when externalUrl gives a non-blank link;
            // falls back to the source URL if no app can open it.
            val extUrl = src.prov?.externalUrl(src.url)?.ifBlank { null }
            // When externalUrl returns null or a blank string the chip is not drawn at all.
            if (extUrl != null) {
                Text("Open in ${src.prov?.name}",
                    modifier = Modifier.padding(end = 6.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Color(0xFFE8F8EE))
                        .testTag("open_external")
                        .clickable {
                            // The provider link is tried first, and if starting it throws, the raw
                            // source URL is tried. A second failure is swallowed, so the tap then
                            // does nothing. FLAG_ACTIVITY_NEW_TASK lets the intent start from a
                            // context that is not an activity.
                            runCatching {
                                ctx.startActivity(Intent(Intent.ACTION_VIEW,
                                    Uri.parse(extUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            }.onFailure {
                                runCatching {
                                    ctx.startActivity(Intent(Intent.ACTION_VIEW,
                                        Uri.parse(src.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                                }
                            }
                        }.padding(horizontal = 10.dp, vertical = 6.dp),
                    color = Color(0xFF1DB954), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
            // Incrementing reload both restarts produceState and makes the next run call
            // YtRelated.forget.
            IconButton(onClick = { reload++ }) {
                Icon(Icons.Default.Refresh, "Refresh suggestions", tint = Color(0xFF0A1F3D))
            }
            Text("My songs",
                modifier = Modifier.clip(RoundedCornerShape(50)).background(Color(0xFFE8F0FB))
                    .clickable { onShowMine() }.padding(horizontal = 12.dp, vertical = 6.dp),
                color = Color(0xFF1E4E8C), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }

        // The spinner shows only while loading with nothing to show. If cached items exist, they
        // stay visible during a reload.
        if (loading && items.isEmpty()) {
            Box(Modifier.fillMaxWidth().padding(30.dp), Alignment.Center) {
                CircularProgressIndicator()
            }
        } else if (items.isEmpty()) {
            Text("No suggestions right now (offline or YouTube didn't answer). Tap ⟳ to retry.",
                color = Color(0xFF4F5D6E), modifier = Modifier.padding(24.dp))
        } else {
            // weight(1f) gives the list the Column's remaining height, and the bottom padding
            // leaves 96dp of scroll space below the last row.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f).padding(horizontal = 10.dp),
                contentPadding = PaddingValues(bottom = 96.dp)
            ) {
                // Rows are keyed by item id, and LazyColumn requires those keys to be unique
                // within the list.
                items(items, key = { it.id }) { item ->
                    Text(item.title,
                        color = if (tapped == item.id) Color(0xFF1E4E8C) else Color(0xFF0A1F3D),
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.fillMaxWidth().clickable {
                            // The row is marked before playback starts, so the highlight appears
                            // even if play has no effect.
                            tapped = item.id
                            // The item plays under the current source, using the provider attached
                            // to the item itself.
                            OnlineNow.play(ctx, src, item.id, item.provider)
                        }.padding(vertical = 10.dp))
                }
            }
        }
    }
}

/**
 * Returns artwork derived from the id in the URL when the provider yields one. Otherwise it
 * returns an empty string until the network lookup finishes, and stays empty when the URL matches
 * no provider or the lookup fails.
 */
@Composable
fun rememberOnlineArt(url: String): String {
    val prov = OnlineProviders.forUrl(url)
    val idFromUrl = prov?.artwork(prov.idFrom(url).orEmpty()).orEmpty()
    // Fetch on IO only when the URL gives no artwork directly.
    val net by produceState("", url) {
        // The lookup is keyed on url, so a new URL restarts it, and it skips the network whenever
        // local artwork exists or no provider matched.
        value = if (idFromUrl.isNotBlank() || prov == null) ""
        else withContext(Dispatchers.IO) { fetchArtwork(prov, url) }
    }
    return idFromUrl.ifBlank { net }
}

/**
 * Draws the active source's card. The whole card is clickable only when onOpen is given, the close
 * button appears only when onClose is given, and the play/pause icon follows the playing flag.
 */
@Composable
fun ActiveSourceBar(
    title: String, subtitle: String, playing: Boolean,
    onToggle: () -> Unit, onOpen: (() -> Unit)?, onClose: (() -> Unit)?,
    art: String = ""
) {
    Row(modifier = Modifier.fillMaxWidth()
        .shadow(10.dp, RoundedCornerShape(22.dp))
        .clip(RoundedCornerShape(22.dp))
        .background(Color.White)
        .border(1.dp, Color(0xFFE3E8EF), RoundedCornerShape(22.dp))
        .clickable(enabled = onOpen != null) { onOpen?.invoke() }
        .padding(8.dp).testTag("music_active_bar"),
        verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(44.dp).clip(RoundedCornerShape(12.dp)).background(Color(0xFFE53935)), Alignment.Center) {
            Icon(Icons.Default.PlayArrow, null, tint = Color.White)
            // The image is drawn over the red placeholder with its play icon, which stays visible
            // until the image loads. key(art) creates a fresh AsyncImage whenever the artwork URL
            // changes.
            if (art.isNotBlank()) key(art) {
                AsyncImage(art, null, Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop)
            }
        }
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(title.ifBlank { "Online music" }, color = Color(0xFF0A1F3D), fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, color = Color(0xFF4F5D6E), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The circular button only calls onToggle, and the caller must pass the new playing value
        // for the icon to change.
        Box(Modifier.size(44.dp).clip(CircleShape).background(Color(0xFF1E4E8C)).clickable { onToggle() }, Alignment.Center) {
            Icon(if (playing) Icons.Default.Pause else Icons.Default.PlayArrow, "Play/pause", tint = Color.White)
        }
        if (onClose != null) IconButton(onClick = onClose) { Text("✕", color = Color(0xFF4F5D6E)) }
    }
}
