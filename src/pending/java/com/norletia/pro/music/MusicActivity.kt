package com.norletia.pro.music

import android.content.ActivityNotFoundException
import android.content.Intent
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

private val MusicSolidBg = androidx.compose.ui.graphics.Color.White
val InkDark = androidx.compose.ui.graphics.Color(0xFF0A1F3D)

// Formats milliseconds as m:ss.
private fun fmt(ms: Long): String {
    // Negative input is clamped to 0 before dividing. Example: 125000 ms gives s = 125, formatted
    // as "2:05". Locale.US keeps the digits ASCII.
    val s = (ms / 1000).coerceAtLeast(0L)
    return String.format(Locale.US, "%d:%02d", s / 60, s % 60)
}

@Composable
fun MusicScreen(openUri: Uri?, openPro: Boolean, proConsumed: () -> Unit, consumed: () -> Unit) {
    val ctx = LocalContext.current
    val p = ActiveTrendingTheme.palette
    val st by MusicEngine.state.collectAsState()
    // Starts from the current permission state. After that, only the permission launcher's result
    // changes it.
    var granted by remember { mutableStateOf(ContextCompat.checkSelfPermission(ctx, MusicLibrary.permission()) == PackageManager.PERMISSION_GRANTED) }
    // A denial sets granted to false again, which leaves the loader effect's key unchanged, so the
    // request is not repeated by itself.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
    var query by remember { mutableStateOf("") }
    var selTab by remember { mutableStateOf(0) } // 0 all, 1 favourites, 2 downloads, 3 online, 4 mixes, 5 browse
    var showCar by remember { mutableStateOf(false) }
    var favs by remember { mutableStateOf(MusicFavorites.all(ctx)) }
    // A recognised voice query goes into the search field on the "All songs" tab.
    val voice = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val picked = VoiceSearch.result(r.data)
        // Switching to the first tab and closing car mode makes the voice result show up in the
        // searchable list.
        if (picked != null) { query = picked; selTab = 0; showCar = false }
    }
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
    var showPro by remember { mutableStateOf(false) }
    var showDj by remember { mutableStateOf(false) }
    var showTools by remember { mutableStateOf(false) }
    var full by remember { mutableStateOf(false) } // false = mini player, true = full player
    var online by remember { mutableStateOf<OnlinePlatform?>(null) }
    var tracks by remember { mutableStateOf<List<Track>?>(null) }
    var reload by remember { mutableStateOf(0) }
    // proConsumed() clears the request so the sheet is not reopened when openPro is seen again.
    LaunchedEffect(openPro) { if (openPro) { showPro = true; proConsumed() } }

    // Re-runs whenever the permission changes or reload is bumped from the Tools screen. Without
    // the permission it asks for it, and a grant re-keys this effect to load the library.
    LaunchedEffect(granted, reload) {
        if (!granted) permLauncher.launch(MusicLibrary.permission())
        else tracks = withContext(Dispatchers.IO) { MusicLibrary.load(ctx) }
    }
    // An external Uri plays as a one-track queue in the full player. consumed() lets the caller
    // clear it so the same Uri is not replayed.
    LaunchedEffect(openUri) {
        openUri?.let {
            val t = withContext(Dispatchers.IO) { MusicLibrary.trackFor(ctx, it) }
            MusicEngine.playQueue(ctx, listOf(t), 0)
            full = true
            consumed()
        }
    }

    val focusOwner by AudioFocusHub.owner.collectAsState()
    val web by OnlineWeb.state.collectAsState()
    val webPro by WebMusicPro.ui.collectAsState()
    val playingSource by BackgroundMedia.playingSource.collectAsState()
    // Ticks every second so the browser "now playing" info is re-read.
    var tick by remember { mutableStateOf(0) }
    LaunchedEffect(Unit) { while (true) { delay(1000); tick++ } }
    val np = remember(playingSource, tick, focusOwner) { BackgroundMedia.current }
    val active = webPro.active

    // Which source the bottom bar shows: local music, an online platform or a browser page.
    val bar: String? = when {
        // Order matters: the online player wins only when it owns focus. A browser page comes
        // next, then local music, and online is the fallback only when no one owns focus.
        focusOwner == "online" && web.alive -> "online"
        // A page counts only if it is not the active pro tab and the focus owner matches the
        // now-playing source. "__player__" maps to the owner "player"; any other source maps to
        // "tab:<source>".
        focusOwner != null && (focusOwner!!.startsWith("tab:") || focusOwner == "player") &&
            (!active || focusOwner != "tab:" + webPro.tabId) && np != null &&
            focusOwner == (if (np.source == "__player__") "player" else "tab:" + np.source) -> "page"
        st.current != null && AudioFocusHub.shows("music", focusOwner, active) -> "music"
        focusOwner == null && web.alive -> "online"
        else -> null
    }
    // Collapsing the full player whenever another source takes the bar keeps it from popping back
    // open when music regains the bar.
    LaunchedEffect(bar) { if (bar != "music") full = false }

    var showMine by remember { mutableStateOf(false) }
    var actionsFor by remember { mutableStateOf<Track?>(null) }
    var showQueue by remember { mutableStateOf(false) }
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
    // A new online source resets showMine, so its suggestions are shown again even if the previous
    // ones were dismissed.
    LaunchedEffect(onlineSrc?.key) { if (onlineSrc != null) showMine = false }

    // Only the favourites and downloads tabs keep call recordings. Every other tab drops them. A
    // non-blank query then narrows whichever base was chosen.
    val list = remember(tracks, selTab, query, favs) {
        val all = tracks ?: emptyList()
        val base = when (selTab) {
            1 -> all.filter { favs.contains(it.uri) }
            2 -> all.filter { it.fromDownloads }
            else -> all.filter { !it.isCallRecording }
        }
        if (query.isNotBlank()) MusicNl.filter(base, query, favs) else base
    }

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
                // The chip index is the selTab value, so this label order must match the numbering
                // of selTab. Index 3 is skipped in place rather than filtered out, so the later
                // indices do not shift.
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

            // Branch priority: the online grid, then mixes/browse (only once permission is granted
            // and tracks are loaded), then online suggestions (blank query, not dismissed), then
            // the permission prompt, the spinner, the empty message, and finally the list.
            if (selTab == 3) {
                Column(
                    Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                ) {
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
                    // Keys are track uris, so the list must not hold two tracks with the same uri,
                    // because LazyColumn rejects duplicate keys.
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

            // Fills the leftover height in exactly the branches that place no weighted child. This
            // condition must stay in step with the branch conditions above.
            if (selTab < 3 && (onlineSrc == null || showMine || query.isNotBlank()) &&
                (list.isEmpty() || !granted || tracks == null)
            ) {
                Spacer(Modifier.weight(1f))
            }
        }

        // The bar is hidden only while the full player is showing local music. Every other source
        // keeps its bar.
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
                        { OnlineWeb.togglePlay() },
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
                                // Before resuming, focus is claimed for this source with the same
                                // owner string the bar selection uses, so the play command goes to
                                // the source the bar shows.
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
            CarModeScreen({ startVoice() }, { showCar = false })
        }
        online?.let { OnlineMusicPlayer(it, { online = null }, { online = null }) }
    }

    if (showPro) ProSheet(st, { showPro = false })
    if (showDj) DjDeckSheet(st, { showDj = false })
    actionsFor?.let {
        // Favourites are re-read on dismiss because the sheet may have changed them.
        TrackActionsSheet(it, { actionsFor = null; favs = MusicFavorites.all(ctx) })
    }
    if (showQueue) QueueSheet(st, { showQueue = false })
}
