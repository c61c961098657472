/*
 * Radio browser screen: RadioScreen owns every state holder and passes the holder objects (not
 * their values) to the panel, so both sides read and write the same state. Typed search text is
 * debounced into a Radio.Filter. Each filter change triggers a Radio.load whose result fills the
 * station list. Chips and picker dialogs rewrite the filter, which starts a new load. Tapping a
 * station resolves a stream URL and hands it, with the visible list, to MusicEngine.
 */
package com.norletia.pro.radio

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.norletia.pro.music.MusicEngine
import com.norletia.pro.ui.components.FloatingWindow
import com.norletia.pro.ui.overlay.AlertDialog
import com.norletia.pro.ui.overlay.Dialog
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Logo decode size (px). */
private const val LOGO_PX = 176

/**
 * Full-screen radio browser.
 */
@Composable
fun RadioScreen(onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    // Passed to the panel so station taps can launch the suspending resolve-and-play sequence
    // outside composition.
    val scope = rememberCoroutineScope()

    // Holders are created with remember and then delegated, rather than using `by remember`
    // directly, so the same MutableState objects can be handed to RadioPanelContent.
    val filterState = remember { mutableStateOf(Radio.Filter()) }
    var f by filterState
    val typedState = remember { mutableStateOf("") }
    var typed by typedState
    // Debounce typed search text before applying it to the filter.
    LaunchedEffect(typed) {
        // A new keystroke changes the key and cancels this effect while it is still in delay, so
        // only text that stays unchanged for 400 ms reaches the filter. For example, typing "jazz"
        // quickly applies just "jazz". Empty text skips the delay, so clearing applies at once.
        if (typed.isNotEmpty()) delay(400)
        // copy keeps every other filter field; only the query changes.
        f = f.copy(query = typed)
    }
    // Null means nothing has loaded yet; the panel shows "…" as the count and a spinner until the
    // first load writes a list.
    val listState = remember { mutableStateOf<List<Radio.Station>?>(null) }
    var stations by listState
    val offlineState = remember { mutableStateOf(false) }
    var offline by offlineState
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    val pickState = remember { mutableStateOf<Pick?>(null) }
    var pick by pickState
    // Favourites drive the star on each row and, through their size, the reload key below.
    val favsState = Radio.favourites.collectAsState()
    val favs by favsState
    val musicState = MusicEngine.state.collectAsState()
    val music by musicState
    // getOrNull yields null for an empty queue or an out-of-range index, so no row is then marked
    // as playing.
    val nowUrl = music.queue.getOrNull(music.index)?.uri

    // The second key is favs.size only while favourites or recents filtering is on and 0
    // otherwise, so starring a station reloads the list only in those modes. For example, with
    // favouritesOnly on, a size change from 3 to 4 restarts the load.
    LaunchedEffect(f, if (f.favouritesOnly || f.recentOnly) favs.size else 0) {
        // While loading is true the panel shows the spinner in place of the previous list.
        loading = true
        // CancellationException is rethrown so a run superseded by a newer key stops without
        // writing stale results. Any other failure becomes an empty list with the fallback flag
        // set to true.
        val (list, fallback) = try { Radio.load(ctx, f) } catch (e: CancellationException) { throw e } catch (_: Throwable) { emptyList<Radio.Station>() to true }
        // All three are written together after the load, so the count, offline banner and list
        // switch in one step.
        stations = list; offline = fallback; loading = false
    }

    // Fill the whole window instead of a centred popup card.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        FloatingWindow(
            "Radio",
            onClose = onDismiss,
            tag = "fw_radio",
        ) {
            // The holders are passed through so that edits made inside the window land in the
            // state this function reads and keys its effects on.
            RadioSurfaceContent(nowUrl, onDismiss, ctx, musicState, typedState, filterState, pickState, listState, offlineState, loadingState, favsState, scope)(this)
        }
    }

    // The picker dialog exists only while pick is non-null. Every path through it either sets pick
    // back to null or leaves it open.
    pick?.let { p ->
        val options: List<Pair<String, String>> = when (p) {
            // Keys are country codes stored in countryCode; labels are for display only.
            Pick.COUNTRY -> listOf(
                "IN" to "🇮🇳 India",
                "BD" to "🇧🇩 Bangladesh",
                "NP" to "🇳🇵 Nepal",
                "PK" to "🇵🇰 Pakistan",
                "LK" to "🇱🇰 Sri Lanka",
                "AE" to "🇦🇪 UAE",
                "US" to "🇺🇸 USA",
                "GB" to "🇬🇧 UK",
                "CA" to "🇨🇦 Canada",
                "AU" to "🇦🇺 Australia",
                "DE" to "🇩🇪 Germany",
                "FR" to "🇫🇷 France",
                "ES" to "🇪🇸 Spain",
                "IT" to "🇮🇹 Italy",
                "NL" to "🇳🇱 Netherlands",
                "BR" to "🇧🇷 Brazil",
                "MX" to "🇲🇽 Mexico",
                "JP" to "🇯🇵 Japan",
                "KR" to "🇰🇷 Korea",
                "SA" to "🇸🇦 Saudi Arabia",
                "RU" to "🇷🇺 Russia",
                "TR" to "🇹🇷 Türkiye",
                "ZA" to "🇿🇦 South Africa",
                "NG" to "🇳🇬 Nigeria",
                "SG" to "🇸🇬 Singapore",
                "MY" to "🇲🇾 Malaysia",
                "ID" to "🇮🇩 Indonesia",
            )
            // For states and regions the key and the label are the same string.
            Pick.STATE -> Radio.INDIAN_STATES.map { it to it }
            Pick.REGION -> Radio.REGIONS.keys.map { it to it }
            // Language and tag labels capitalise only the first character; the raw value stays the
            // key stored in the filter.
            Pick.LANGUAGE -> Radio.LANGUAGES.map { it to it.replaceFirstChar { c -> c.uppercase() } }
            Pick.TAG -> Radio.TAGS.map { it to it.replaceFirstChar { c -> c.uppercase() } }
            // The enum name is the key, so Radio.Sort.valueOf below maps the choice back to the
            // same entry.
            Pick.SORT -> Radio.Sort.entries.map { it.name to it.label }
            // Keys are numeric strings parsed with toInt when chosen, so each option sets
            // minBitrate to that number of kbps.
            Pick.BITRATE -> listOf("64" to "≥ 64 kbps", "96" to "≥ 96 kbps", "128" to "≥ 128 kbps", "192" to "≥ 192 kbps", "320" to "≥ 320 kbps")
        }
        // Cancel is the only button; a choice is made by tapping a list item, which also closes
        // the dialog.
        AlertDialog(
            onDismissRequest = { pick = null },
            confirmButton = { TextButton({ pick = null }) { Text("Cancel") } },
            title = { Text(p.name.lowercase().replaceFirstChar { it.uppercase() }) },
            text = {
                LazyColumn(Modifier.heightIn(max = 420.dp)) {
                    // A Clear row appears only for country and state. Clearing the country also
                    // drops the state, because the state chip is shown only for India.
                    if (p == Pick.COUNTRY || p == Pick.STATE) item {
                        Text("Clear", color = Accent, fontSize = 13.sp,
                            modifier = Modifier.fillMaxWidth()
                                .clickable { f = if (p == Pick.COUNTRY) f.copy(countryCode = null, state = null) else f.copy(state = null); pick = null }
                                .padding(vertical = 6.dp))
                    }
                    items(options) { (key, label) ->
                        Text(label, color = Ink, fontSize = 14.sp,
                            modifier = Modifier.fillMaxWidth()
                                .clickable {
                                    f = when (p) {
                                        // Choosing India keeps any state already picked; any other
                                        // country resets state to null.
                                        Pick.COUNTRY -> f.copy(countryCode = key, state = if (key == "IN") f.state else null)
                                        Pick.STATE -> f.copy(state = key)
                                        Pick.LANGUAGE -> f.copy(language = key)
                                        Pick.TAG -> f.copy(tag = key)
                                        Pick.SORT -> f.copy(sort = Radio.Sort.valueOf(key))
                                        Pick.BITRATE -> f.copy(minBitrate = key.toInt())
                                        Pick.REGION -> f.copy(region = key)
                                    }
                                    // Closing after each choice keeps a single filter edit per
                                    // dialog opening.
                                    pick = null
                                }
                                .padding(vertical = 10.dp))
                    }
                }
            },
        )
    }
}

/**
 * The radio window's panel (search, filter chips, station list), drawn inside [RadioSurfaceContent].
 * Every state holder is RadioScreen's own, so edits made here land in the states the screen reads.
 */
internal class RadioPanelContent(
    private val nowUrl: String?,
    private val onDismiss: () -> Unit,
    private val ctx: Context,
    private val musicState: State<MusicEngine.State>,
    private val typedState: MutableState<String>,
    private val filterState: MutableState<Radio.Filter>,
    private val pickState: MutableState<Pick?>,
    private val listState: MutableState<List<Radio.Station>?>,
    private val offlineState: MutableState<Boolean>,
    private val loadingState: MutableState<Boolean>,
    private val favsState: State<List<Radio.Station>>,
    private val scope: CoroutineScope,
) {
    /**
     * Draws the status lines, search field, filter chips and station list by reading and writing
     * the shared holders. The delegates below re-read those holders on every recomposition.
     */
    @Composable
    operator fun invoke() {
        var f by filterState
        var typed by typedState
        val stations by listState
        val offline by offlineState
        val loading by loadingState
        var pick by pickState
        val favs by favsState
        Column(Modifier.fillMaxSize().background(Color(0xFFF2F6FA))) {
            Column(Modifier.padding(horizontal = 14.dp, vertical = 8.dp)) {
                // The count shows "…" until the first load has written a list.
                Text("${stations?.size ?: "…"} stations", color = Muted, fontSize = 12.sp)
                // Driven by the fallback flag from Radio.load, which is also set when loading
                // throws.
                if (offline) Text(
                    "You're offline — showing bundled stations",
                    color = Muted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp),
                )
                Spacer(Modifier.height(8.dp))
                // The clear icon resets both the typed text and the filter query directly. The
                // list therefore reloads without waiting on the debounce effect.
                OutlinedTextField(
                    value = typed, onValueChange = { typed = it },
                    placeholder = { Text("Search radio, language, country, person...", fontSize = 14.sp) },
                    leadingIcon = { Icon(Icons.Default.Search, null) },
                    trailingIcon = {
                        if (typed.isNotEmpty())
                            IconButton(onClick = { typed = ""; f = f.copy(query = "") }) {
                                Icon(Icons.Default.Close, "Clear")
                            }
                    },
                    singleLine = true,
                    shape = RoundedCornerShape(24.dp),
                    modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                )
                Spacer(Modifier.height(6.dp))
                // The chips scroll horizontally because the row is wider than the window.
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
                    // Each chip shows active (accent colour, leading ✕) when its filter is set.
                    // Tapping an active chip clears that filter; tapping an inactive one opens its
                    // picker or flips its toggle.
                    Chip("Online only", f.onlineOnly) { f = f.copy(onlineOnly = !f.onlineOnly) }
                    Spacer(Modifier.width(6.dp))
                    Chip(f.language ?: "Language", f.language != null) { if (f.language != null) { f = f.copy(language = null) } else { pick = Pick.LANGUAGE } }
                    Spacer(Modifier.width(6.dp))
                    // Clearing the country also clears state, matching the Clear row in the
                    // picker.
                    Chip(f.countryCode ?: "Country", f.countryCode != null) { if (f.countryCode != null) { f = f.copy(countryCode = null, state = null) } else { pick = Pick.COUNTRY } }
                    // The State chip appears only while the country is India.
                    if (f.countryCode == "IN") { Spacer(Modifier.width(6.dp)); Chip(f.state ?: "State", f.state != null) { if (f.state != null) { f = f.copy(state = null) } else { pick = Pick.STATE } } }
                    Spacer(Modifier.width(6.dp))
                    Chip(f.region ?: "Region", f.region != null) { if (f.region != null) { f = f.copy(region = null) } else { pick = Pick.REGION } }
                    Spacer(Modifier.width(6.dp))
                    Chip(f.tag ?: "Genre", f.tag != null) { if (f.tag != null) { f = f.copy(tag = null) } else { pick = Pick.TAG } }
                    Spacer(Modifier.width(6.dp))
                    // minBitrate 0 means no bitrate limit; any positive value shows as "≥ N kbps"
                    // and a tap resets it to 0.
                    Chip(if (f.minBitrate > 0) "≥ ${f.minBitrate} kbps" else "Bitrate", f.minBitrate > 0) { if (f.minBitrate > 0) { f = f.copy(minBitrate = 0) } else { pick = Pick.BITRATE } }
                    Spacer(Modifier.width(6.dp))
                    // Sort always has a value, so this chip is never drawn as active and a tap
                    // always opens the sort picker.
                    Chip(f.sort.label, false) { pick = Pick.SORT }
                    Spacer(Modifier.width(6.dp))
                    Chip("★ Favourites", f.favouritesOnly) { f = f.copy(favouritesOnly = !f.favouritesOnly) }
                    Spacer(Modifier.width(6.dp))
                    Chip("🕓 Recents", f.recentOnly) { f = f.copy(recentOnly = !f.recentOnly) }
                    Spacer(Modifier.width(6.dp))
                    // Behaves like the Region chip above: it clears the region when one is set,
                    // otherwise it opens the region picker.
                    Chip("Region 🌐", f.region != null) { if (f.region != null) { f = f.copy(region = null) } else { pick = Pick.REGION } }
                }
            }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // The local copy lets the null check below smart-cast the list.
                val st = stations
                when {
                    // The spinner covers both the first load (null list) and every later reload.
                    loading || st == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = Accent)
                    }
                    st.isEmpty() -> Text(
                        "No stations found.",
                        modifier = Modifier.align(Alignment.Center).padding(24.dp),
                        color = Muted,
                    )
                    else -> LazyColumn(contentPadding = PaddingValues(10.dp)) {
                        // A row counts as playing when its raw value, or its url if raw is empty,
                        // equals the current queue item's uri.
                        items(st) { s ->
                            StationRow(
                                s,
                                playing = s.raw.ifEmpty { s.url } == nowUrl,
                                fav = favs.any { it.id == s.id },
                                onFav = { Radio.toggleFavourite(ctx, s) },
                                onPlay = {
                                    scope.launch {
                                        // resolve returns a URL plus a resolved flag, or null. On
                                        // null the station's own url is used with resolved set to
                                        // false. The whole visible list goes to the engine along
                                        // with the station.
                                        val mirror = Radio.resolve(s)
                                        val (url, resolved) = mirror ?: (s.url to false)
                                        MusicEngine.playRadioStation(ctx, s, url, resolved, st)
                                    }
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Active chips get a "✕ " prefix, the accent background and white text; inactive ones get a grey
 * background and Ink text.
 */
@Composable
internal fun Chip(label: String, on: Boolean, onClick: () -> Unit) {
    Text(
        (if (on) "✕ " else "") + label,
        modifier = Modifier.clip(RoundedCornerShape(16.dp))
            .background(if (on) Accent else Color(0xFFE6EBF3))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        color = if (on) Color.White else Ink,
        fontSize = 13.sp,
        maxLines = 1,
    )
}

/**
 * One station: logo or initials, name and a metadata line, and a favourite star. Tapping the row
 * calls onPlay; the star has its own clickable that calls onFav.
 */
@Composable
internal fun StationRow(
    s: Radio.Station,
    playing: Boolean,
    fav: Boolean,
    onFav: () -> Unit,
    onPlay: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (playing) Color(0xFFE8F0FF) else Color.White)
            .clickable(onClick = onPlay)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Square frame, then Fit so the whole logo stays visible without cropping.
        Box(
            Modifier.size(48.dp).clip(RoundedCornerShape(10.dp)).background(Color.Transparent),
            contentAlignment = Alignment.Center,
        ) {
            if (s.logo != null) {
                val ctx = LocalContext.current
                // Keyed on the logo, so the request is rebuilt only when the logo changes.
                // size(LOGO_PX) limits the decode size rather than decoding the full image.
                val req = remember(s.logo) {
                    ImageRequest.Builder(ctx).data(s.logo).size(LOGO_PX).allowHardware(true).build()
                }
                AsyncImage(
                    model = req, contentDescription = null,
                    modifier = Modifier.size(44.dp),
                    contentScale = ContentScale.Fit,
                )
            } else {
                // With no logo the first two characters of the name are shown uppercased, e.g.
                // "Radio City" gives "RA".
                Text(s.name.take(2).uppercase(), fontWeight = FontWeight.Bold, color = Muted)
            }
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                (if (playing) "▶ " else "") + s.name,
                color = Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Joins location, first language, first tag and bitrate, dropping missing parts. For
            // example, state "Kerala", country "India", language "malayalam,english", tags
            // ["news"] and bitrate 128 give "Kerala, India · Malayalam · News · 128 kbps". A blank
            // location or language, or a bitrate of 0, is left out.
            val meta = listOfNotNull(listOf(s.state, s.country).filter { it.isNotBlank() }.joinToString(", ").ifBlank { null },
                s.language.split(',').firstOrNull()?.takeIf { it.isNotBlank() }?.replaceFirstChar { it.uppercase() },
                s.tags.firstOrNull()?.replaceFirstChar { c -> c.uppercase() },
                if (s.bitrate > 0) "${s.bitrate} kbps" else null).joinToString(" · ")
            Text(meta, color = Muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The filled star is drawn in amber, the empty star in Muted.
        Text(
            if (fav) "★" else "☆",
            modifier = Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onFav).padding(8.dp),
            color = if (fav) Color(0xFFE0A100) else Muted, fontSize = 22.sp,
        )
    }
}

/**
 * Shared text and accent colours; Ink is internal, while Muted and Accent are private to this
 * file.
 */
internal val Ink = Color(0xFF14202E)
private val Muted = Color(0xFF5A6678)
private val Accent = Color(0xFF2F6BFF)
