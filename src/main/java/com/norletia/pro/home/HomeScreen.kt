/*
 * Builds the browser's home page in Compose and wires it to BrowserViewModel. HomeScreen stacks a
 * backdrop (a remote or cached photo with scrims, or the theme gradient with a photo layer), a
 * glow blend and a LazyColumn holding the header, the home sections and the news footer. One
 * LazyListState drives both the top-of-page account and bell overlay and the endless-news trigger.
 * HomeReveal's revealed flag drives a fade, and the feeds stay composed until that fade ends. The
 * news settings dialog edits local copies of the preferences and hands them to the view model only
 * on Apply, while the banner composables each own an ExoPlayer for as long as they stay composed.
 */
package com.norletia.pro.home

import android.app.Activity
import android.view.TextureView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.zIndex
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import com.norletia.pro.account.HomeAccountButton
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.applyNewsPrefs
import com.norletia.pro.browser.cloudSync
import com.norletia.pro.browser.loadMoreNews
import com.norletia.pro.browser.onSpeechFinal
import com.norletia.pro.browser.onSpeechPartial
import com.norletia.pro.browser.openNewsPrefs
import com.norletia.pro.browser.refreshBackdropOnHomeOpen
import com.norletia.pro.data.model.SearchEngines
import com.norletia.pro.license.HomeBanner
import com.norletia.pro.nextgen.NextGen
import com.norletia.pro.smart.SiteWatchBell
import com.norletia.pro.ui.components.SuggestAnchor
import com.norletia.pro.ui.glass.Icon
import com.norletia.pro.ui.overlay.AlertDialog
import com.norletia.pro.ui.theme.ActiveTrendingTheme
import com.norletia.pro.ui.theme.NorleTiaWordmark
import com.norletia.pro.ui.theme.NorletiaBackgroundBrush
import com.norletia.pro.ui.theme.NorletiaColors
import com.norletia.pro.ui.theme.NorletiaLogo
import com.norletia.pro.ui.theme.Glass
import com.norletia.pro.ui.theme.GlossTone
import com.norletia.pro.ui.theme.TrendingPalette
import com.norletia.pro.ui.theme.glossSurface
import com.norletia.pro.voice.SpeechToText
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private const val HOME_NEWS_FIRST_INDEX = 2

/**
 * Pairs of language code and display label; the code is the value stored in preference sets and
 * the label is what a row shows.
 */
internal val NEWS_LANGS_TOP: List<Pair<String, String>> = listOf(
    "en" to "English", "bn" to "Bangla (Bengali)",
    "hi" to "\u0939\u093f\u0928\u094d\u0926\u0940 Hindi", "ur" to "Urdu",
    "ta" to "Tamil", "es" to "Spanish", "fr" to "French",
    "ar" to "Arabic", "de" to "German", "ja" to "\u65e5\u672c\u8a9e Japanese",
    "pt" to "Portuguese", "ru" to "Russian",
    "zh" to "\u4e2d\u6587 Chinese (Simplified)",
    "zh-TW" to "\u4e2d\u6587 Chinese (Traditional)", "ko" to "\ud55c\uad6d\uc5b4 Korean",
    "tr" to "Turkish", "id" to "Indonesian",
)

/**
 * Built on first access rather than at class load, which in the code shown is when the settings
 * dialog first filters the list.
 */
private val NEWS_LANGS: List<Pair<String, String>> by lazy { newsLangsList() }
/**
 * Each entry is destructured below as code, name and flag, in that order.
 */
private val NEWS_COUNTRIES: List<Triple<String, String, String>> by lazy { newsCountriesList() }

/**
 * Reads everything from state and routes every action through vm, keeping no screen data of its
 * own beyond UI-only flags; onOpenShop and onOpenSettings are accepted but not referenced in this
 * body.
 */
@Composable
fun HomeScreen(state: BrowserUiState, vm: BrowserViewModel, onOpenShop: () -> Unit, onOpenSettings: () -> Unit) {
    val engine = SearchEngines.byId(state.searchEngineId)
    val showShortcut = remember { mutableStateOf(true) }
    val listening = remember { mutableStateOf(false) }
    val activity = LocalContext.current as? Activity
    // Null when the composition's context is not an Activity, so every speech?. call below does
    // nothing. The recognizer is rebuilt only if the activity instance changes.
    val speech = remember(activity) { activity?.let { SpeechToText(it) } }
    // Stops any running recognition when Home leaves the composition, so callbacks do not keep
    // updating the view model afterwards.
    DisposableEffect(Unit) { onDispose { speech?.stop() } }
    // The launcher itself is handed to the sections item; only this result callback is defined
    // here. A grant starts recognition in the UI language, partial and final text go to the view
    // model, and a final result or an error clears listening.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) { listening.value = true
            speech?.start(state.languageCode,
                onPartial = { vm.onSpeechPartial(it) },
                onResult = { vm.onSpeechFinal(it); listening.value = false },
                onError = { listening.value = false })
        } else vm.softStatus("Microphone permission denied")
    }

    val palette = ActiveTrendingTheme.palette

    // Entering Home (fresh mount) resets the auto-hide so everything shows again.
    LaunchedEffect(Unit) { HomeReveal.enterHome() }
    // Read here so that a change in the reveal flag recomposes the whole screen, including the
    // test tag and fade target below.
    val revealed = HomeReveal.revealed
    // The lambda reports true while the suggestion anchor is focused or voice input is listening,
    // and the timer reads it as a predicate.
    HomeRevealTimer({ SuggestAnchor.focused || listening.value })
    // Typing in the address bar counts as interaction.
    LaunchedEffect(state.addressText) {
        // Only non-empty text counts, so clearing the field does not count as interaction.
        if (state.addressText.isNotEmpty()) HomeReveal.interact()
    }
    // Feeds stay mounted while they fade out with the timer.
    val featAlpha by animateFloatAsState(if (revealed) 1f else 0f, tween(450), label = "homeFeat")
    // Keeps the feeds composed until the fade nearly finishes: after revealed turns false,
    // showFeeds stays true until featAlpha drops to 0.01 or below, and only then are the footer
    // and overlay removed.
    val showFeeds = revealed || featAlpha > 0.01f
    // News footer: collapsed by default; "View more" expands it.
    val newsMore = rememberSaveable { mutableStateOf(false) }
    // Shared by the endless-news check, the atHomeTop flag and the LazyColumn, so all three see
    // the same scroll position.
    val listState = rememberLazyListState()
    // The backdrop photo is only used while the dynamic background is on.
    val backdrop = if (NextGen.dynamicBackground) state.homeBackdrop else null
    val hasImage = backdrop != null

    // Refresh the backdrop each time Home opens.
    LaunchedEffect(Unit) {
        // Runs once per mount of Home, not on every recomposition.
        if (NextGen.dynamicBackground) vm.refreshBackdropOnHomeOpen()
    }

    // Image-backed themes use photo-over-image contrast colours.
    val onBackdrop = if (hasImage) NorletiaColors.onImage else NorletiaColors.textPrimary
    val onBackdropMuted = if (hasImage) NorletiaColors.onImageMuted else NorletiaColors.textMuted

    // Endless news: near the end of the list, ask for another batch.
    LaunchedEffect(listState, state.endlessNews.size, state.endlessNewsLoading, state.newsExhausted) {
        snapshotFlow {
            // Near end means the last visible index is at least totalItemsCount - 1. With the
            // three items below (indices 0 to 2), that holds once the news footer at index 2 is
            // visible. On an empty layout it is 0 >= -1, which is true.
            val info = listState.layoutInfo
            (info.visibleItemsInfo.lastOrNull()?.index ?: 0) >= info.totalItemsCount - 1
        }.collect { nearEnd ->
            if (nearEnd && !state.endlessNewsLoading && !state.newsExhausted) vm.loadMoreNews()
        }
    }

    // The test tag exposes the reveal state as either home_revealed or home_minimal.
    Box(modifier = Modifier.fillMaxSize().homeRevealObserver().testTag(if (revealed) "home_revealed" else "home_minimal"), contentAlignment = Alignment.TopStart) {
        if (backdrop != null) {
            // A locally cached file path is preferred over the remote URL when one is present.
            AsyncImage(
                model = backdrop.localPath?.let { File(it) } ?: backdrop.imageUrl,
                contentDescription = backdrop.displayTitle,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // Navy scrim so text reads over the photo.
            Box(Modifier.fillMaxSize().background(Brush.verticalGradient(
                0f to Color(0xD90A1F3D),
                0.28f to Color(0x800A1F3D),
                0.55f to Color(0x6B0A1F3D),
                1f to Color(0xE60A1F3D),
            ))
                // White diagonal sheen.
                .background(Brush.linearGradient(
                    0f to Color.White.copy(alpha = .16f), 0.32f to Color.White.copy(alpha = .04f),
                    0.5f to Color.Transparent, 1f to Color.White.copy(alpha = .06f),
                    start = Offset.Zero, end = Offset.Infinite))
                // Gentle edge vignette so the centre reads cleanly.
                .background(Brush.radialGradient(0.55f to Color.Transparent, 1f to Color(0x66000000))))
        } else {
            // The Box paints children in order, so the photo layer draws over the gradient, and
            // the LiveBlend after this branch draws over both.
            Box(Modifier.fillMaxSize().background(NorletiaBackgroundBrush))
            // Photo layer behind the colour field.
            HomePhotoBg(Modifier.fillMaxSize())
        }
        // Living surface: blend glow over the (gradient | photo+scrim).
        LiveBlend(palette, Modifier.fillMaxSize())

        // Layout metrics used for the overlay's top offsets and the list's side padding.
        val l = HomeLayouts.current
        // True while the list is at (or near) the top.
        val atHomeTop by remember { derivedStateOf { listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset < 120 } }
        // Top-of-page controls: account at the top end, site-watch bell at the top start.
        if (atHomeTop && showFeeds) Box(Modifier.fillMaxSize().statusBarsPadding().zIndex(3f).graphicsLayer { alpha = featAlpha }) {
            // This overlay is composed only while the first item is visible with less than 120 px
            // scrolled and feeds are shown. It sits above the list at zIndex 3 and fades with
            // featAlpha.
            HomeAccountButton({ cb -> vm.cloudSync(cb) }, Modifier.align(Alignment.TopEnd).padding(top = (l.topSpaceDp + 6).dp, end = 14.dp))
            SiteWatchBell({ vm.openUrlInNewTab(it) }, Modifier.align(Alignment.TopStart).padding(start = 14.dp, top = (l.topSpaceDp + 8).dp))
        }
        // A single scrollable column: the home content, then the news footer at the end.
        LazyColumn(
            modifier = Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = l.sidePadDp.dp),
            state = listState,
        ) {
            // Stable keys keep each item's state and scroll anchoring when the footer item appears
            // or disappears.
            item(key = "home_top") {
                Column(Modifier.fillMaxWidth()) {
                    // The header style comes from the current HomeLayouts, so changing layouts
                    // swaps between the three variants of HomeHeaderVariant.
                    HomeHeaderVariant(HomeLayouts.current.header, palette)
                }
            }
            // HomeScreenItemContent is called with the screen's state and callbacks, and its
            // result is then invoked with this item's scope.
            item(key = "home_sections") { HomeScreenItemContent(state, revealed, palette, onBackdrop, onBackdropMuted, backdrop, vm, engine, speech, micPermission, listening)(this) }
            // The expanded flag is held with rememberSaveable, so View more survives configuration
            // changes and the footer leaving and re-entering the list.
            if (showFeeds) item(key = "news_footer") {
                NewsFooter(backdrop = backdrop, muted = onBackdropMuted, expanded = newsMore, state = state, onPrimary = onBackdrop, vm = vm)
            }
        }
        // News preference picker.
        if (state.newsPrefsOpen) {
            // Composed only while the view model flags the picker open, so the dialog's local
            // copies are seeded afresh each time it opens.
            NewsSettingsDialog(state, vm)
        }
    }
}

@Composable
private fun FeaturePill(label: String, onClick: () -> Unit) {
    // Rounded card-coloured chip with a translucent white border; the whole padded area is
    // clickable.
    Box(
        Modifier.clip(RoundedCornerShape(20.dp))
            .background(NorletiaColors.card)
            .border(1.dp, Color.White.copy(alpha = 0.7f), RoundedCornerShape(20.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Text(label, color = NorletiaColors.onCard, fontSize = 13.sp)
    }
}

@Composable
private fun MetalPill(label: String, icon: ImageVector, onClick: () -> Unit) {
    // Gloss surface tinted with the current trending palette's bright colour, with a 16 dp icon
    // before the label.
    Row(
        Modifier.glossSurface(RoundedCornerShape(22.dp), GlossTone.Glass, 4.dp, ActiveTrendingTheme.palette.bright.copy(alpha = 0.55f))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(16.dp), NorletiaColors.onCard)
        Spacer(Modifier.width(6.dp))
        Text(label, color = NorletiaColors.onCard, fontSize = 11.sp, fontWeight = FontWeight.Medium)
    }
}

/** Relative age of a news item ("just now", "5m ago", …); null for unknown or future timestamps. */
fun newsAgo(ts: Long): String? {
    // Zero or negative timestamps are treated as unknown.
    if (ts <= 0L) return null
    // Integer division truncates, so 90 s gives 1 and a result of "1m ago". A timestamp less than
    // a minute in the future also truncates to 0 and reads "just now"; only one a full minute or
    // more ahead gives a negative value.
    val mins = (System.currentTimeMillis() - ts) / 60000L
    return when {
        mins < 0L -> null
        mins < 1L -> "just now"
        mins < 60L -> "${mins}m ago"
        // Hours are truncated: 150 minutes gives "2h ago".
        mins < 1440L -> "${mins / 60}h ago"
        // 43200 minutes is 30 days; anything older falls through to an absolute date in the
        // default locale.
        mins < 43200L -> "${mins / 1440}d ago"
        else -> SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(Date(ts))
    }
}

@Composable
private fun NewsSettingsDialog(state: BrowserUiState, vm: BrowserViewModel) {
    val c1 = Color(0xFF0A1F3D)      // primary
    val c2 = Color(0xFF4A5B72)      // secondary
    // These five copies are seeded from state only on first composition; edits stay local until
    // Apply, and Cancel or dismissal simply drops them.
    val langs = remember { mutableStateOf(state.newsLangs) }
    val regs = remember { mutableStateOf(state.newsRegions) }
    val world = remember { mutableStateOf(state.newsWorld) }
    val cats = remember { mutableStateOf(state.newsTypes) }
    val srcs = remember { mutableStateOf(state.newsSources) }
    // Live filter for the (long) language & country lists.
    val filter = remember { mutableStateOf("") }

    // Section header with optional All / Clear actions.
    @Composable
    fun Section(title: String, onAll: (() -> Unit)? = null, onClear: (() -> Unit)? = null) {
        // Title takes the remaining width, with optional All and Clear links to its right.
        Row(Modifier.fillMaxWidth().padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(title, color = c1, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            if (onAll != null) Text("All", color = Color(0xFF0B6BCB), fontSize = 12.sp,
                modifier = Modifier.clickable { onAll() }.padding(6.dp))
            if (onClear != null) Text("Clear", color = Color(0xFF0B6BCB), fontSize = 12.sp,
                modifier = Modifier.clickable { onClear() }.padding(6.dp))
        }
    }

    @Composable
    fun CheckRow(label: String, checked: Boolean, onToggle: () -> Unit) {
        // Both the row and the checkbox call onToggle, so a tap anywhere on the row flips the
        // value.
        Row(
            Modifier.fillMaxWidth().clickable { onToggle() }.padding(vertical = 1.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(checked = checked, onCheckedChange = { onToggle() })
            Text(label, color = c1, fontSize = 13.sp)
        }
    }

    // Apply passes all five local selections in one call. Cancel and outside dismissal only ask
    // the view model to close the picker.
    AlertDialog(
        onDismissRequest = { vm.openNewsPrefs(open = false) },
        containerColor = Glass.container,
        confirmButton = { TextButton(onClick = { vm.applyNewsPrefs(langs.value, regs.value, world.value, cats.value, srcs.value) }) { Text("Apply", fontWeight = FontWeight.Bold) } },
        dismissButton = { TextButton(onClick = { vm.openNewsPrefs(open = false) }) { Text("Cancel", color = c1) } },
        title = { Text("Trending News settings", color = c1, fontWeight = FontWeight.Bold) },
        text = {
            Column(Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState())) {
                Text("Choose any combination. Saved on this device. Languages without a Google News edition use that language's own publisher feeds plus the country's English edition.",
                    color = c2, fontSize = 11.sp)
                // Filter — narrows the language & country lists.
                OutlinedTextField(value = filter.value, onValueChange = { filter.value = it },
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                    placeholder = { Text("Filter languages / countries") },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onAny = {}),
                    singleLine = true)
                // Trimmed so stray spaces do not hide every row.
                val q = filter.value.trim()
                // Languages — multi-select.
                Section("Languages (${langs.value.size} selected)", onClear = { langs.value = emptySet() })
                // Selected rows stay visible so the user always sees what's on.
                NEWS_LANGS.filter { q.isEmpty() || it.second.contains(q, true) || it.first.equals(q, true) || langs.value.contains(it.first) }.forEach { (code, name) ->
                    CheckRow(name, langs.value.contains(code)) { langs.value = flip(langs.value, code) }
                }
                // Countries / regions — multi-select.
                Section("Countries / regions (${regs.value.size} selected)", onClear = { regs.value = emptySet() })
                // World is a separate flag from the region set, so Clear on regions leaves it
                // unchanged.
                CheckRow("🌐 World (international coverage)", world.value) { world.value = !world.value }
                // Same matching rule as languages, with the flag placed before the country name.
                NEWS_COUNTRIES.filter { q.isEmpty() || it.second.contains(q, true) || it.first.equals(q, true) || regs.value.contains(it.first) }.forEach { (code, name, flag) ->
                    CheckRow("$flag  $name", regs.value.contains(code)) { regs.value = flip(regs.value, code) }
                }
                // Categories.
                Section("Categories",
                    onAll = { cats.value = NewsSources.categories.toSet() },
                    onClear = { cats.value = emptySet() })
                // Categories ignore the text filter; All selects every category and Clear empties
                // the set.
                NewsSources.categories.forEach { CheckRow(NewsSources.categoryLabel(it), cats.value.contains(it)) { cats.value = flip(cats.value, it) } }
                // Specific news sites — empty selection = all matching sources.
                Section("Sources",
                    onAll = { srcs.value = emptySet() })
                // An empty source set means every matching source is used, so All here resets the
                // set to empty rather than listing every source.
                Text(if (srcs.value.isEmpty()) "All sources matching your languages are used." else "${srcs.value.size} source(s) selected.",
                    color = c2, fontSize = 11.sp)
                // While the set is empty, every row shows as checked. Tapping one then flips the
                // empty set to just that source, so only that row stays checked.
                NewsSources.selectable.forEach { (sid, sname) ->
                    CheckRow(sname, srcs.value.isEmpty() || srcs.value.contains(sid)) { srcs.value = flip(srcs.value, sid) }
                }
            }
        },
    )
}

/** Home header variants: HERO = large circular logo + wordmark; COMPACT = small logo + mini wordmark; otherwise wordmark only. */
@Composable
internal fun ColumnScope.HomeHeaderVariant(style: HomeLayouts.Header, palette: TrendingPalette) {
    // The ColumnScope receiver is needed for the horizontal centring of the HERO logo. The three
    // variants differ in logo size (30 dp, 15 dp or none) and wordmark size (46, 26 or 28).
    when (style) {
        HomeLayouts.Header.HERO -> {
            // Project logo above the animated wordmark.
            NorletiaLogo("NxT PrO", Modifier.size(30.dp).align(Alignment.CenterHorizontally).clip(CircleShape), ContentScale.Fit, null, true)
            Spacer(Modifier.height(6.dp))
            NorleTiaWordmark(palette, 46, NextGen.brandFonts, NextGen.animations)
            Spacer(Modifier.height(16.dp))
        }
        HomeLayouts.Header.COMPACT -> {
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                NorletiaLogo("NxT PrO", Modifier.size(15.dp).clip(CircleShape), ContentScale.Fit, null, true)
                Spacer(Modifier.width(10.dp))
                // The weighted Box gives the wordmark all the width left after the logo and
                // spacer.
                Box(Modifier.weight(1f)) { NorleTiaWordmark(palette, 26, NextGen.brandFonts, NextGen.animations, Modifier) }
            }
        }
        else -> { // MINIMAL
            NorleTiaWordmark(palette, 28, NextGen.brandFonts, NextGen.animations)
            Spacer(Modifier.height(10.dp))
        }
    }
}

/** Looping muted ExoPlayer video for the admin banner. Tap calls [onClick]. `crop` shows only that
 *  zoomed+panned window of the frame; null = full frame. */
@Composable
internal fun AdminBannerVideo(url: String, onClick: () -> Unit, crop: HomeBanner.Crop? = null) {
    val context = LocalContext.current
    // One player per url. A new url builds a new player, and the keyed DisposableEffect releases
    // the old one.
    val player = remember(url) {
        ExoPlayer.Builder(context).build().apply {
            volume = 0f; repeatMode = Player.REPEAT_MODE_ALL
            setMediaItem(MediaItem.fromUri(url)); prepare(); playWhenReady = true
        }
    }
    DisposableEffect(player) { onDispose { player.release() } }
    // The video is drawn through a TextureView sized to fill the card × the zoom,
    // then offset by the pan. Pan focal = crop.x/y.
    val videoSize = remember(player) { mutableStateOf(VideoSize.UNKNOWN) }
    DisposableEffect(player) {
        val l = object : Player.Listener { override fun onVideoSizeChanged(vs: VideoSize) { videoSize.value = vs } }
        player.addListener(l); onDispose { player.removeListener(l) }
    }
    // Hidden until playback has something to show.
    val videoShown = remember(player) { mutableStateOf(false) }
    // Either the first rendered frame or reaching STATE_READY reveals the video; until then the
    // view stays laid out at alpha 0, so the texture already exists for playback.
    DisposableEffect(player) {
        val l = object : Player.Listener {
            override fun onRenderedFirstFrame() { videoShown.value = true }
            override fun onPlaybackStateChanged(state: Int) { if (state == Player.STATE_READY) videoShown.value = true }
        }
        player.addListener(l); onDispose { player.removeListener(l) }
    }
    Box(Modifier.fillMaxSize().clipToBounds().alpha(if (videoShown.value) 1f else 0f), contentAlignment = Alignment.TopStart) {
        // With no crop given, the view is centred at zoom 1, which fills the card with the
        // overflow split evenly.
        val c = crop ?: HomeBanner.Crop(0.5f, 0.5f, 1f)
        // Keyed on the player so a new url builds a fresh view that is bound to the new player.
        key(player) { AndroidView(
            factory = { ctx -> TextureView(ctx).apply { player.setVideoTextureView(this) } },
            modifier = if (videoSize.value.width > 0 && videoSize.value.height > 0)
                Modifier.matchParentSize().layout { m, cs ->
                    val cw = cs.maxWidth.toFloat(); val ch = cs.maxHeight.toFloat()
                    // Width is scaled by the pixel aspect ratio so that non-square pixels are
                    // measured at their displayed width.
                    val vw = videoSize.value.width * videoSize.value.pixelWidthHeightRatio; val vh = videoSize.value.height.toFloat()
                    // Example: card 400×200, video 1920×1080, zoom 1 gives max(0.2083, 0.1852) =
                    // 0.2083, so the view is 400×225.
                    val base = kotlin.math.max(cw / vw, ch / vh) * c.z     // fill card then zoom
                    val w = vw * base; val h = vh * base
                    // Pan offsets lie between cw - w and 0. For 225 px of height in a 200 px card
                    // and y 0.5, the offset is -12.5 and the view is placed at -12. A zoom below 1
                    // makes cw - w positive, which pins the view at 0.
                    val x = kotlin.math.min(0f, kotlin.math.max(cw - w, c.x * (cw - w)))   // pan, clamped
                    val y = kotlin.math.min(0f, kotlin.math.max(ch - h, c.y * (ch - h)))
                    // Sizes are kept at least 1 px so fixed constraints are never zero, and the
                    // layout still reports the card's size while clipToBounds hides the overflow.
                    val p = m.measure(Constraints.fixed(w.toInt().coerceAtLeast(1), h.toInt().coerceAtLeast(1)))
                    layout(cs.maxWidth, cs.maxHeight) { p.place(x.toInt(), y.toInt()) }
                }
            else Modifier.matchParentSize(),
        ) }
        // Drawn after the video, so this transparent layer sits on top and takes the taps.
        Box(Modifier.matchParentSize().clickable(onClick = onClick))
    }
}

/** Muted looping banner video over its thumbnail. Plays on load; tap calls [onClick]. */
@Composable
private fun OwnerBannerVideo(url: String, thumbUrl: String, onClick: () -> Unit) {
    val context = LocalContext.current
    // Same per-url player lifecycle as the admin banner: muted, looping, starting on load and
    // released when it leaves the composition.
    val player = remember(url) {
        ExoPlayer.Builder(context).build().apply {
            volume = 0f; repeatMode = Player.REPEAT_MODE_ALL
            setMediaItem(MediaItem.fromUri(url)); prepare(); playWhenReady = true
        }
    }
    DisposableEffect(player) { onDispose { player.release() } }
    Box(
        modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(12.dp)).background(Color.Black),
        contentAlignment = Alignment.TopStart,
    ) {
        // A blank thumbnail URL draws nothing, leaving the black background behind the video.
        if (thumbUrl.isNotBlank()) {
            AsyncImage(model = thumbUrl, contentDescription = null, modifier = Modifier.matchParentSize(), contentScale = ContentScale.Crop)
        }
        // The controller is hidden and zoom resize fills the 16:9 card; the player is bound once,
        // when the factory creates the view.
        AndroidView(
            factory = { ctx -> PlayerView(ctx).apply { useController = false; this.player = player; resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM } },
            modifier = Modifier.matchParentSize(),
        )
        Box(modifier = Modifier.matchParentSize().clickable(onClick = onClick))
    }
}

/**
 * Returns a new set and leaves the input unchanged, so assigning the result to a MutableState
 * triggers recomposition. Example: flip({en}, fr) gives {en, fr}, and flipping fr again gives
 * {en}.
 */
internal fun flip(set: Set<String>, key: String): Set<String> =
    if (set.contains(key)) set - key else set + key
