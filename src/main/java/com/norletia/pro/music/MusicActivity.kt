/*
 * Builds the music app's Compose screen and the activity that hosts it. MusicActivity turns its
 * launch intent into one-shot flags: a file to play, the Pro sheet and the DJ deck. MusicScreen
 * consumes those flags through callbacks, so they fire once. MusicScreen collects MusicEngine
 * state and the audio-focus, browser and online-player flows, loads the device library once
 * permission is granted, and filters it by tab and search query. It also picks the one source the
 * bottom bar shows. Playback goes to MusicEngine, while sheets and overlays are opened and closed
 * by remembered local flags.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.norletia.pro.music

import android.content.ActivityNotFoundException
import android.content.Intent
import androidx.activity.compose.setContent
import android.content.pm.PackageManager
import android.net.Uri
import android.speech.RecognizerIntent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.core.content.ContextCompat
import com.norletia.pro.media.AudioFocusHub
import com.norletia.pro.media.BackgroundMedia
import com.norletia.pro.ui.Notices
import com.norletia.pro.ui.theme.ActiveTrendingTheme
import com.norletia.pro.ui.theme.NorletiaLogo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.util.Locale
import android.content.Context
import android.graphics.Bitmap
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.Image
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import com.norletia.pro.ui.glass.Icon
import androidx.compose.foundation.border
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.MoreVert
import com.norletia.pro.ui.theme.Gloss
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.ui.draw.shadow
import com.norletia.pro.ui.theme.glossPill
import androidx.compose.material3.Slider
import com.norletia.pro.ui.overlay.ModalBottomSheet

/**
 * Shared by the screen, its column and the bottom bar, so the content scrolling under the bar
 * shows no seam.
 */
private val MusicSolidBg = androidx.compose.ui.graphics.Color.White
/**
 * Dark ink used for titles and icons on the white surfaces throughout this file.
 */
internal val InkDark = androidx.compose.ui.graphics.Color(0xFF0A1F3D)

// Formats milliseconds as m:ss.
internal fun fmt(ms: Long): String {
    // Negative input clamps to 0:00, and minutes are not wrapped into hours: 125000 ms gives 125
    // s, which is "2:05", and 3725000 ms gives "62:05".
    val s = (ms / 1000).coerceAtLeast(0L)
    return String.format(Locale.US, "%d:%02d", s / 60, s % 60)
}

@Composable
fun MusicScreen(openUri: Uri?, openPro: Boolean, proConsumed: () -> Unit, consumed: () -> Unit, openDj: Boolean = false) {
    val ctx = LocalContext.current
    val p = ActiveTrendingTheme.palette
    val st by MusicEngine.state.collectAsState()
    // Starts from the current grant so an already-permitted user skips the request; the launcher
    // result below overwrites it.
    var granted by remember { mutableStateOf(ContextCompat.checkSelfPermission(ctx, MusicLibrary.permission()) == PackageManager.PERMISSION_GRANTED) }
    // A grant flips this to true, which re-keys the loading effect below so the library loads.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
    var query by remember { mutableStateOf("") }
    var selTab by remember { mutableStateOf(0) } // 0 all, 1 favourites, 2 downloads, 3 online, 4 mixes, 5 browse
    var showCar by remember { mutableStateOf(false) }
    // A snapshot, not a live view: it is re-read after a favourite toggle in the full player and
    // when the track actions sheet closes.
    var favs by remember { mutableStateOf(MusicFavorites.all(ctx)) }
    // A recognised voice query goes into the search field on the "All songs" tab.
    val voice = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val picked = VoiceSearch.result(r.data)
        // A cancelled or empty recognition yields null and changes nothing; a hit also closes car
        // mode so the filtered list is visible.
        if (picked != null) { query = picked; selTab = 0; showCar = false }
    }
    // Shared by the search field and car mode; launching throws ActivityNotFoundException when no
    // activity handles the speech intent.
    fun startVoice() {
        try {
            voice.launch(
                Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            )
        } catch (e: ActivityNotFoundException) {
            Notices.toast(ctx, "Voice search is not available")
        }
    }
    // Loudness matching follows the current track.
    LaunchedEffect(st.current?.uri) { val uri = st.current?.uri; withContext(Dispatchers.IO) { } ; com.norletia.pro.music.ReplayGain.apply(ctx, uri) }
    // While playing, check listening time every 15 s and show a notice when one is due.
    LaunchedEffect(st.playing) { while (st.playing) { kotlinx.coroutines.delay(15_000); com.norletia.pro.music.HearingGuard.tick(ctx, 15_000)?.let { com.norletia.pro.ui.Notices.toast(ctx, it) } } }
    // Visibility flags for the Pro sheet, DJ deck and tools overlay; showDj starts from the
    // caller's one-shot request.
    var showPro by remember { mutableStateOf(false) }
    var showDj by remember { mutableStateOf(openDj) }
    var showTools by remember { mutableStateOf(false) }
    var full by remember { mutableStateOf(false) } // false = mini player, true = full player
    // Non-null while an online platform player is open; set from the online grid or the online
    // bottom bar.
    var online by remember { mutableStateOf<OnlinePlatform?>(null) }
    var tracks by remember { mutableStateOf<List<Track>?>(null) }
    // Bumped by the tools screen to force a fresh library load through the effect keyed on it.
    var reload by remember { mutableStateOf(0) }
    // Opens the Pro sheet once, then tells the host to clear its flag so recomposition does not
    // reopen it.
    LaunchedEffect(openPro) { if (openPro) { showPro = true; proConsumed() } }

    // Without permission it asks for it. A denial writes false over false, so the key does not
    // change and the request is not repeated; the Allow button asks again. With permission it
    // loads the library on the IO dispatcher, again each time reload changes.
    LaunchedEffect(granted, reload) {
        if (!granted) permLauncher.launch(MusicLibrary.permission())
        else tracks = withContext(Dispatchers.IO) { MusicLibrary.load(ctx) }
    }
    // A handed-over file is resolved off the main thread, played as a one-track queue and shown in
    // the full player. Then consumed() lets the host null the URI, so the effect reruns with null
    // and does nothing.
    LaunchedEffect(openUri) {
        openUri?.let {
            val t = withContext(Dispatchers.IO) { MusicLibrary.fromUri(ctx, it) }
            MusicEngine.playQueue(ctx, listOf(t), 0)
            full = true
            consumed()
        }
    }

    // Audio-focus owner ids seen here are "online", "player", "music" and "tab:<source>"; the
    // bottom bar choice below is derived from them.
    val focusOwner by AudioFocusHub.owner.collectAsState()
    val web by OnlineWeb.state.collectAsState()
    val webPro by WebMusicPro.ui.collectAsState()
    val playingSource by BackgroundMedia.playingSource.collectAsState()
    // Ticks every second so the browser "now playing" info is re-read.
    var tick by remember { mutableStateOf(0) }
    LaunchedEffect(Unit) { while (true) { delay(1000); tick++ } }
    // BackgroundMedia.current is read as a plain property, so keying on the one-second tick makes
    // it be re-read even when neither flow emits.
    val np = remember(playingSource, tick, focusOwner) { BackgroundMedia.current }
    val active = webPro.active

    // Which source the bottom bar shows: local music, an online platform or a browser page.
    val bar: String? = when {
        focusOwner == "online" && web.alive -> "online"
        focusOwner != null && (focusOwner!!.startsWith("tab:") || focusOwner == "player") &&
            (!active || focusOwner != "tab:" + webPro.tabId) && np != null &&
            focusOwner == (if (np.source == "__player__") "player" else "tab:" + np.source) -> "page"
        // Local music shows only when a track is loaded and AudioFocusHub agrees the music source
        // should be shown for this owner.
        st.current != null && AudioFocusHub.shows("music", focusOwner, active) -> "music"
        // With no focus owner at all, a live online session still keeps the bar.
        focusOwner == null && web.alive -> "online"
        else -> null
    }
    // The full player only shows while the bar is "music", so leaving that state drops back to the
    // mini player; music regaining the bar later starts collapsed.
    LaunchedEffect(bar) { if (bar != "music") full = false }

    // True once the user chose their own library over the online suggestions.
    var showMine by remember { mutableStateOf(false) }
    // The track whose actions sheet is open, or null when none is.
    var actionsFor by remember { mutableStateOf<Track?>(null) }
    var showQueue by remember { mutableStateOf(false) }
    // The built-in "__player__" source is passed as no tab, and blank strings stand in for a
    // missing title or artist.
    val onlineSrc = OnlineNow.pick(
        focusOwner,
        active,
        webPro.tabId,
        WebMusicPro.currentVideoId(),
        st.current?.title ?: "",
        st.current?.artist ?: "",
        web,
        np?.source?.takeIf { it != "__player__" },
        np?.title ?: "",
        np?.artist ?: "",
        np?.playing == true
    )
    // A new online source brings the suggestions back even if the user had switched to their own
    // songs.
    LaunchedEffect(onlineSrc?.key) { if (onlineSrc != null) showMine = false }

    // Recomputed only when the tracks, tab, query or favourites change; a null library behaves as
    // empty.
    val list = remember(tracks, selTab, query, favs) {
        val all = tracks ?: emptyList()
        val base = when (selTab) {
            // Tab 1 keeps tracks whose URI is in the favourites set, and tab 2 keeps tracks
            // flagged as from downloads.
            1 -> all.filter { favs.contains(it.uri) }
            2 -> all.filter { it.fromDownloads }
            else -> all.filter { !it.isCallRecording }
        }
        // A blank query, including spaces only, leaves the tab's list unfiltered; otherwise
        // MusicNl filters it, given the favourites as well.
        if (query.isNotBlank()) MusicNl.filter(base, query, favs) else base
    }

// Layers in drawing order: the content column, the bottom bar at z 5, the full player at z 10,
// then the tools, car mode and online player overlays. The sheets are composed outside this box.
Box(
        Modifier
            .fillMaxSize()
            .background(MusicSolidBg)
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .background(MusicSolidBg)
                .statusBarsPadding()
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Header
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                NorletiaLogo(
                    "Lumora",
                    Modifier
                        .size(30.dp)
                        .clip(RoundedCornerShape(8.dp))
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    "Lumora Music Pro",
                    color = p.textPrimary,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                // Reads "0 songs" while the library is still loading.
                Text("${tracks?.size ?: 0} songs", color = p.textMuted, fontSize = 12.sp)
                Spacer(Modifier.width(8.dp))
                AssistChip(onClick = { showPro = true }, label = { Text("Pro") }, leadingIcon = { Text("\u2605") })
                Spacer(Modifier.width(6.dp))
                AssistChip(onClick = { showDj = true }, label = { Text("DJ") }, leadingIcon = { Text("\u266B") })
            }

            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp),
                placeholder = { Text("Search songs") },
                leadingIcon = { Text("\uD83D\uDD0D") },
                trailingIcon = {
                    IconButton(onClick = { startVoice() }) { Text("\uD83C\uDFA4") }
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onAny = {}),
                singleLine = true,
                shape = RoundedCornerShape(24.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = InkDark,
                    unfocusedTextColor = InkDark,
                    focusedContainerColor = Color.White,
                    unfocusedContainerColor = Color.White
                )
            )

            // Tabs; the "Online" tab (index 3) has no chip.
            Row(
                Modifier
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Iterating the full label list keeps each chip's index equal to the selTab value
                // it sets.
                listOf("All songs", "Favourites", "Downloads", "Online", "Mixes", "Browse").forEachIndexed { i, l ->
                    if (i != 3) {
                        FilterChip(
                            selected = selTab == i,
                            onClick = { selTab = i },
                            label = { Text(l) },
                            modifier = Modifier.testTag("music_tab_$i")
                        )
                    }
                }
                // The queue chip appears only when the engine has a queue and shows its length.
                if (st.queue.isNotEmpty()) {
                    FilterChip(
                        selected = false,
                        onClick = { showQueue = true },
                        label = { Text("Queue (${st.queue.size})") },
                        modifier = Modifier.testTag("music_queue")
                    )
                }
                FilterChip(
                    selected = false,
                    onClick = { showTools = true },
                    label = { Text("Tools") },
                    leadingIcon = { Text("\uD83D\uDEE0") }
                )
            }

            // Content branches are tried in order: the online grid, then mixes or browse (tabs 4
            // and 5 need permission and a loaded library). After that come online suggestions, the
            // permission prompt, the spinner, the empty message and the list. On tab 4 before
            // loading finishes, the chain falls through to the spinner.
            if (selTab == 3) {
                Column(
                    Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                ) {
                    // Choosing a platform opens it in the online player overlay at the end of the
                    // box.
                    OnlineMusicGrid { online = it }
                }
            } else if (selTab >= 4 && granted && tracks != null) {
                if (selTab == 4) {
                    MusicMixesPane(
                        (tracks ?: emptyList()).filter { !it.isCallRecording },
                        favs,
                        Modifier.weight(1f),
                        { l, i -> MusicEngine.playQueue(ctx, l, i) },
                        { actionsFor = it }
                    )
                } else {
                    MusicBrowsePane(
                        (tracks ?: emptyList()).filter { !it.isCallRecording },
                        Modifier.weight(1f),
                        { l, i -> MusicEngine.playQueue(ctx, l, i) },
                        { actionsFor = it }
                    )
                }
            } else if (onlineSrc != null && !showMine && query.isBlank()) {
                // The callback switches this screen to the user's own songs.
                OnlineSuggestions(onlineSrc, Modifier.weight(1f), { showMine = true })
            } else if (!granted) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        "Allow access to your music to see your songs.",
                        color = p.textPrimary,
                        textAlign = TextAlign.Center
                    )
                    Spacer(Modifier.height(10.dp))
                    // Asks again directly; a grant updates granted through the same launcher
                    // callback.
                    Button(onClick = { permLauncher.launch(MusicLibrary.permission()) }) { Text("Allow") }
                }
            } else if (tracks == null) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(30.dp),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            } else if (list.isEmpty()) {
                Text(
                    if (selTab == 1) "No favourites yet \u2014 tap \u2665 on a song." else "No songs found.",
                    Modifier.padding(24.dp),
                    color = p.textMuted
                )
            } else {
                LazyColumn(
                    Modifier
                        .weight(1f)
                        .padding(horizontal = 10.dp),
                    contentPadding = PaddingValues(bottom = 90.dp)
                ) {
                    // Rows are keyed by URI, which must be unique within the list because
                    // LazyColumn rejects duplicate keys.
                    itemsIndexed(list, key = { _, t -> t.uri }) { i, t ->
                        val isCurrent = st.current?.uri == t.uri
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable { MusicEngine.playQueue(ctx, list, i) }
                                .padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(Modifier.weight(1f)) {
                                Text(
                                    t.title,
                                    color = InkDark,
                                    fontWeight = if (isCurrent) FontWeight.Bold else null,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                                Text(
                                    t.artist,
                                    color = Color.Gray,
                                    fontSize = 12.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                            if (favs.contains(t.uri)) Text("\u2665", color = InkDark)
                            IconButton(onClick = { actionsFor = t }) { Text("\u22EE", color = Color.Gray) }
                        }
                    }
                }
            }

            // The prompt, spinner and empty message have no weighted child, so this spacer fills
            // the rest of the column. That keeps the column full-height when tab 1 has no
            // favourites, for example.
            if (selTab < 3 && (onlineSrc == null || showMine || query.isNotBlank()) &&
                (list.isEmpty() || !granted || tracks == null)
            ) {
                Spacer(Modifier.weight(1f))
            }
        }

        // The bar hides only while the full music player is open over a current track.
        if (bar != null && (!full || bar != "music" || st.current == null)) {
            Box(
                Modifier
                    .align(Alignment.BottomCenter)
                    .zIndex(5f)
                    .fillMaxWidth()
                    .background(MusicSolidBg)
                    .navigationBarsPadding()
                    .padding(10.dp)
            ) {
                when (bar) {
                    "music" -> st.current?.let { MiniPlayer(it, st.playing) { full = true } }
                    "online" -> ActiveSourceBar(
                        web.title.ifBlank { web.platform },
                        "${web.platform} \u00b7 online",
                        web.playing,
                        { OnlineWeb.toggle() },
                        { OnlineWeb.currentPlatform()?.let { online = it } },
                        { OnlineWeb.stop() },
                        rememberOnlineArt(web.url)
                    )
                    "page" -> if (np != null) {
                        ActiveSourceBar(
                            np.title,
                            np.artist.ifBlank { "Playing in the browser" },
                            np.playing,
                            {
                                // Before resuming, focus is claimed for this exact source using
                                // the same owner-id mapping as the bar choice; a pause needs no
                                // claim.
                                if (!np.playing) {
                                    AudioFocusHub.userIntent(if (np.source == "__player__") "player" else "tab:" + np.source)
                                }
                                BackgroundMedia.command(ctx, if (np.playing) "pause" else "play")
                            },
                            null,
                            null
                        )
                    }
                    else -> {}
                }
            }
        }

        // Requires the same three conditions that hide the bottom bar, so the bar and the full
        // player are never shown together for music.
        AnimatedVisibility(
            full && st.current != null && bar == "music",
            Modifier.zIndex(10f)
        ) {
            NowPlaying(
                st,
                favs,
                { uri -> MusicFavorites.toggle(ctx, uri); favs = MusicFavorites.all(ctx) },
                { showPro = true },
                { showDj = true },
                { full = false }
            )
        }

        if (showTools) {
            MusicToolsScreen(
                tracks ?: emptyList(),
                { reload++ },
                { showTools = false; showCar = true },
                { showTools = false }
            )
        }
        if (showCar) {
            // Car mode's voice button uses the same launcher, so a recognised query also closes
            // car mode.
            CarModeScreen({ startVoice() }, { showCar = false })
        }
        // Both the close and the dismiss callbacks clear the platform, which removes the overlay.
        online?.let { OnlineMusicPlayer(it, { online = null }, { online = null }) }
    }

    // Sheets are composed outside the box, above the whole screen, each closed by clearing its own
    // flag.
    if (showPro) ProSheet(st, { showPro = false })
    if (showDj) DjDeckSheet(st, { showDj = false })
    actionsFor?.let {
        // Favourites are re-read on close, since the actions sheet can change them.
        TrackActionsSheet(it, { actionsFor = null; favs = MusicFavorites.all(ctx) })
    }
    if (showQueue) QueueSheet(st, { showQueue = false })
}

// Readers and writers for the music screen's state holders.
private fun searchLambda2(state: MutableState<Boolean>): Boolean = state.value
private fun searchLambda3(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun searchLambda6(state: MutableState<List<Track>>): List<Track> = state.value
private fun searchLambda10(state: MutableState<Int>, value: Int) {
    state.value = value
}
private fun searchLambda9(state: MutableState<Int>): Int = state.value
private fun searchLambda12(state: MutableState<String>): String = state.value

internal fun searchLambda15(state: MutableState<Set<String>>): Set<String> = state.value

private fun searchLambda18(state: MutableState<Boolean>): Boolean = state.value
internal fun searchLambda19(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun searchLambda21(state: MutableState<Boolean>): Boolean = state.value
internal fun searchLambda22(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun searchLambda24(state: MutableState<Boolean>): Boolean = state.value
internal fun searchLambda25(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun searchLambda27(state: MutableState<Boolean>): Boolean = state.value
private fun searchLambda28(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun searchLambda30(state: MutableState<Boolean>): Boolean = state.value
private fun searchLambda31(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun searchLambda33(state: MutableState<OnlinePlatform>): OnlinePlatform = state.value
private fun searchLambda36(state: MutableState<Int>): Int = state.value
private fun searchLambda37(state: MutableState<Int>, value: Int) {
    state.value = value
}

/** Launch the platform speech-recognition intent; toast when none is available. */
internal fun startVoice(launcher: ManagedActivityResultLauncher<Intent, ActivityResult>, context: Context) {
    runCatching { launcher.launch(VoiceSearch.intent()) }
        .onFailure { Notices.toast(context, "No speech recognizer on this device") }
}

private fun searchLambda45(state: MutableState<Int>): Int = state.value
private fun searchLambda46(state: MutableState<Int>, value: Int) {
    state.value = value
}
private fun searchLambda51(state: MutableState<Boolean>): Boolean = state.value
private fun searchLambda52(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun searchLambda54(state: MutableState<Track>): Track = state.value
private fun searchLambda57(state: MutableState<Boolean>): Boolean = state.value
private fun searchLambda58(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

@Composable
internal fun Artwork(t: Track, size: Dp, corner: Dp, maxPx: Int) {
    val ctx = LocalContext.current
    val tp = ActiveTrendingTheme.palette
    // Bitmap decode happens off the main thread inside rememberArt; the Image
    // flips to the real cover once it lands, gradient + glyph meanwhile.
    val art = rememberArt(t, maxPx)
    // The gradient fills the tile until a cover arrives and stays under it; Crop then fills the
    // square without letterboxing.
    Box(
        modifier = Modifier.size(size).clip(RoundedCornerShape(corner))
            .background(Brush.linearGradient(listOf(tp.bright, tp.deep))),
        contentAlignment = Alignment.Center,
    ) {
        if (art != null) {
            Image(
                bitmap = art.asImageBitmap(),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            // The placeholder note glyph is half the tile size.
            Icon(Icons.Default.MusicNote, null, Modifier.size(size / 2), Color.White)
        }
    }
}

/**
 * Loads a track's cover bitmap on the IO dispatcher, keyed on [artKey].
 * Returns null until a bitmap has been loaded.
 */
@Composable
fun rememberArt(t: Track, maxPx: Int): Bitmap? {
    val ctx = LocalContext.current
    // Changing the URI, art URL or album id produces a new key, which resets the bitmap and starts
    // a new load.
    val key = artKey(t)
    // Keyed by the art key, so the state resets to null on a new key and the old cover does not
    // linger on a recycled row.
    val bmp = remember(key) { mutableStateOf<Bitmap?>(null) }
    // A key change cancels the previous load before it can write its bitmap into the new state.
    LaunchedEffect(key) {
        bmp.value = withContext(Dispatchers.IO) { loadArtBitmap(ctx, t, maxPx) }
    }
    return bmp.value
}

// Rounds a playback speed to the nearest quarter for display.
fun speedLabel(speed: Float): String = (Math.round(speed * 4f) / 4f).toString()

/**
 * Joins the three fields that decide which cover to show, so the art is reloaded when any of them
 * changes.
 */
fun artKey(t: Track): String = "${t.uri}|${t.artUrl}|${t.albumId}"


// One track in a list: artwork, title, artist and duration, and the favourite and more buttons.
@Composable internal fun TrackRow(track: Track, playing: Boolean, fav: Boolean, onFav: () -> Unit, onMore: (() -> Unit)? = null, onClick: () -> Unit) {
    val P = ActiveTrendingTheme.palette
    Row(
        Modifier.fillMaxWidth().padding(vertical = 3.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .border(1.dp, Color(0xFFE3E8EF), RoundedCornerShape(16.dp))
            .clickable(onClick = onClick).padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 46 dp tile with a 160 px decode bound.
        Artwork(track, 46.dp, 10.dp, 160); Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            // The playing track is drawn bold in a theme-derived colour that Gloss adjusts for
            // reading on white.
            Text(track.title, color = if (playing) Gloss.readableUnderWhite(P.primary, 4.5) else InkDark,
                fontSize = 15.sp, fontWeight = if (playing) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Artist and duration share one line, as in "Artist · 3:07".
            Text(listOf(track.artist, fmt(track.durationMs)).joinToString(" · "), color = Color(0xFF4F5D6E),
                fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // A filled red heart marks a favourite and an outlined grey one marks the rest; the parent
        // decides what toggling does.
        IconButton(onFav) { Icon(if (fav) Icons.Default.Favorite else Icons.Default.FavoriteBorder, "Favourite", tint = Color(if (fav) 0xFFE53950 else 0xFF6B7C90)) }
        // Without an onMore callback the row has no more button.
        if (onMore != null) IconButton(onMore) { Icon(Icons.Default.MoreVert, "More", tint = Color(0xFF6B7C90)) }
    }
}

@Composable
internal fun MiniPlayer(track: Track, playing: Boolean, onOpen: () -> Unit) {
    val ctx = LocalContext.current
    // The whole pill opens the full player, while its three buttons take their own taps and do not
    // open it.
    Row(
        Modifier
            .fillMaxWidth()
            .shadow(10.dp, RoundedCornerShape(22.dp))
            .clip(RoundedCornerShape(22.dp))
            .background(Color.White)
            .border(1.dp, Color(0xFFE3E8EF), RoundedCornerShape(22.dp))
            .clickable(onClick = onOpen)
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Artwork(track, 44.dp, 12.dp, 160)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(
                track.title, color = InkDark, fontWeight = FontWeight.SemiBold, maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(track.artist, color = Color(0xFF4F5D6E), fontSize = 12.sp, maxLines = 1)
        }
        // Previous and next are called without a context; only play/pause passes one to the
        // engine.
        IconButton(onClick = MusicEngine::prev) { Icon(Icons.Filled.SkipPrevious, "Previous", tint = InkDark) }
        Box(
            Modifier.size(44.dp).glossPill(CircleShape).clickable { MusicEngine.toggle(ctx) },
            contentAlignment = Alignment.Center
        ) {
            Icon(
                if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow, "Play/pause", tint = Color.White
            )
        }
        IconButton(onClick = MusicEngine::next) { Icon(Icons.Filled.SkipNext, "Next", tint = InkDark) }
    }
}


// ── EQ sheet (driven by live MusicEngine.State) ─────────────────────────
@Composable
internal fun EqSheet(state: MusicEngine.State, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Color.White) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp).navigationBarsPadding()
                .verticalScroll(rememberScrollState())
        ) {
            Text("Equalizer", color = InkDark, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Eq10Panel(state)
            Spacer(Modifier.height(10.dp))
            // Without device effects, only the 10-band panel and a note are shown.
            if (!MusicEngine.effectsAvailable()) {
                Text("Device presets / bass boost aren't available on this device (or start playback first).", color = Color(0xFF4F5D6E))
            } else {
                val presets = MusicEngine.presets()
                if (presets.isNotEmpty()) {
                    Text("Device presets", color = InkDark, fontWeight = FontWeight.SemiBold)
                    Row(Modifier.fillMaxWidth().horizontalScrollCompat().padding(vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        // Flat is selected whenever the preset index is negative. Tapping the
                        // selected preset sends -1, so presets toggle back to Flat.
                        FilterChip(selected = state.eqPreset < 0, onClick = { MusicEngine.setPreset(-1) },
                            label = { Text("Flat") })
                        presets.forEachIndexed { i, name ->
                            FilterChip(selected = state.eqPreset == i,
                                onClick = { MusicEngine.setPreset(if (state.eqPreset == i) -1 else i) },
                                label = { Text(presetLabel(name)) })
                        }
                    }
                }
                Text("Bass boost", color = InkDark)
                // The message appears only after probing found no bass boost; before probing, the
                // slider stays enabled.
                if (!state.caps.bass && state.caps.probed) {
                    // Disabled slider: explain why.
                    Text(MusicEngine.unsupportedMessage("bass"), color = Color(0xFFC62828), fontSize = 12.sp)
                }
                // The slider runs 0 to 1 and the engine value 0 to 1000, so a slider at 0.5 sends
                // setBass(500).
                Slider(value = state.bass / 1000f, onValueChange = { MusicEngine.setBass((it * 1000).toInt()) },
                    enabled = state.caps.bass || !state.caps.probed)
                Text("Surround (virtualizer)", color = InkDark)
                // The virtualizer uses the same 0 to 1000 scaling and probing rule as bass boost.
                Slider(value = state.virtualizer / 1000f, onValueChange = { MusicEngine.setVirtualizer((it * 1000).toInt()) },
                    enabled = state.caps.virtualizer || !state.caps.probed)
                Spacer(Modifier.height(12.dp))
            }
        }
    }
}

/** Hosts the music app: library, now playing, Pro Studio and the DJ deck. */
class MusicActivity : androidx.activity.ComponentActivity() {
    companion object {
        private const val EXTRA_URI = "uri"
        private const val EXTRA_PRO = "pro"
        private const val EXTRA_AUTOPLAY = "autoPlay"
        private const val EXTRA_VIZ = "showVisualizer"
        private const val EXTRA_MENU = "fromMenu"

        /**
         * Builds the launch intent; every flag is a boolean extra, and a URI is optional.
         */
        fun start(ctx: Context, uri: Uri? = null, pro: Boolean = false, autoPlay: Boolean = false,
                  showVisualizer: Boolean = false, fromMenu: Boolean = false) {
            val i = Intent(ctx, MusicActivity::class.java)
                .putExtra(EXTRA_PRO, pro).putExtra(EXTRA_AUTOPLAY, autoPlay)
                .putExtra(EXTRA_VIZ, showVisualizer).putExtra(EXTRA_MENU, fromMenu)
            // The audio type and read grant let this activity open a content URI it does not own.
            uri?.let { i.setDataAndType(it, "audio/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }
            // Starting an activity from a non-activity context, such as a service, requires a new
            // task.
            if (ctx !is android.app.Activity) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(i)
        }
    }

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        // Intent extras are read once here and passed into Compose as the initial values of
        // one-shot state.
        val uri = intent?.data
        val pro = intent?.getBooleanExtra(EXTRA_PRO, false) == true
        val viz = intent?.getBooleanExtra(EXTRA_VIZ, false) == true
        // Resumes the current queue when asked to autoplay and no file was handed over.
        if (savedInstanceState == null && uri == null && intent?.getBooleanExtra(EXTRA_AUTOPLAY, false) == true &&
            MusicEngine.state.value.queue.isNotEmpty()) MusicEngine.play(this)
        setContent {
            // Requests apply only on first creation; after recreation they start empty, and the
            // consume callbacks clear them once handled.
            var openUri by remember { mutableStateOf(if (savedInstanceState == null) uri else null) }
            var openPro by remember { mutableStateOf(pro && savedInstanceState == null) }
            // The visualizer extra opens the DJ deck.
            MusicScreen(openUri, openPro, { openPro = false }, { openUri = null }, openDj = viz && savedInstanceState == null)
        }
    }

    /**
     * Attached only while in the foreground; onPause detaches before the superclass call.
     */
    override fun onResume() { super.onResume(); OnlineWeb.attach(this) }

    override fun onPause() { OnlineWeb.detach(); super.onPause() }
}

/** Device preset names as the equalizer reports them; a blank name reads "Preset". */
private fun presetLabel(name: String): String = name.trim().ifEmpty { "Preset" }
