/*
 * These composables browse a channel catalogue inside a floating dialog window. LiveTv.state
 * supplies the load state, and once it is Ready its index feeds two things: a liveness refresh
 * through LiveCheck, and a background list build through LiveTv.view. That build reruns whenever
 * the index, the committed filter, favourites, recents or the liveness version changes. All
 * filtering choices live in one Filter value that the search field, the chips and the picker
 * dialog replace by copy. Search text reaches the build only after a debounce. Picking the "xxx"
 * category goes through safe mode and an age confirmation first. LiveWatermark is a separate,
 * self-contained overlay label.
 */
package com.norletia.pro.livetv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.norletia.pro.ui.components.FloatingWindow
import com.norletia.pro.ui.overlay.AlertDialog
import com.norletia.pro.ui.overlay.Dialog
import com.norletia.pro.ui.theme.NorletiaLogo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Ink and Muted are internal and reused by other composables in the module, while Accent stays
 * private and only fills an active chip.
 */
internal val Ink = Color(0xFF14202E)
internal val Muted = Color(0xFF5A6678)
private val Accent = Color(0xFF2F6BFF)

/** Channel logos decode at row size, not intrinsic size. */
private const val LOGO_PX = 176

/**
 * Live TV browser shown as a floating window: loads the channel catalogue,
 * filters and sorts it off the main thread (country, language, region,
 * category, sort and a debounced search) and re-checks stream liveness in
 * the background. The XXX category stays locked in safe mode and otherwise
 * needs an explicit 18+ confirmation.
 */
@Composable
fun LiveTvScreen(onDismiss: () -> Unit, safeMode: Boolean = true) {
    // The context captured here is reused by the startup load, the liveness refresh, favourite
    // toggling, playback and the age-confirmation calls.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val loadState by LiveTv.state.collectAsState()
    val favourites by LiveTv.favourites.collectAsState()
    val recents by LiveTv.recents.collectAsState()

    // Every change replaces the whole Filter through copy, so the effect keys and recomposition
    // see a new value rather than an in-place mutation.
    var filter by remember { mutableStateOf(LiveTv.Filter()) }
    // Typed search is debounced before it reaches the list build.
    var pendingQueryForLaunch by remember { mutableStateOf(filter.query) }
    // Keyed on the raw query, so each keystroke cancels the previous run while it is still inside
    // the delay. Only text left unchanged for 250 ms is committed; typing "b", "bb" and "bbc"
    // quickly commits just "bbc".
    LaunchedEffect(filter.query) {
        if (filter.query.isNotEmpty()) {
            // An empty query (clear/reset) applies immediately; a non-empty one is
            // fresh typing — debounce it.
            delay(250)
        }
        // Reached after the delay for typed text, or at once when the query is empty.
        pendingQueryForLaunch = filter.query
    }

    // In safe mode, drop any adult category selection.
    LaunchedEffect(safeMode) {
        // This runs on first composition and whenever safeMode flips. Turning safe mode on clears
        // a leftover adult category, but turning it off does not bring that category back.
        if (safeMode && (filter.adult || filter.category == "xxx")) {
            filter = filter.copy(category = null, adult = false)
        }
    }
    // Explicit 18+ confirmation gate before the XXX category can be applied.
    var ageAsk by remember { mutableStateOf(false) }
    // Which picker dialog is open (null = none).
    var pick by remember { mutableStateOf<Pick?>(null) }

    // A liveness version bump re-runs the list build below.
    val liveness by LiveCheck.version.collectAsState()
    // The raw State is kept here and read inside derivedStateOf, so busy only changes when
    // checking moves between zero and non-zero. Count changes such as 12 to 11 do not recompose
    // readers of busy.
    val checkingState = LiveCheck.checking.collectAsState()
    val busy by remember { derivedStateOf { if (checkingState.value > 0) 1 else 0 } }

    // The Unit key runs this once per entry into composition, and LiveTv.load starts only after
    // startLiveTv has returned on the IO dispatcher.
    LaunchedEffect(Unit) {
        // Blocking preparation runs on IO before the catalogue load.
        withContext(Dispatchers.IO) { startLiveTv(context) }
        LiveTv.load(context)
    }

    val loadNow = loadState
    // index stays null until the state is Ready; while it is null there is no liveness refresh, no
    // list build, no channel list and no picker.
    val index = (loadNow as? LiveTv.Load.Ready)?.index

    // Re-check stream liveness whenever the catalogue loads or changes.
    LaunchedEffect(index) {
        // A new index value starts another refresh; the same index across recompositions does not.
        index?.let { LiveCheck.refresh(context, it) }
    }

    // Filtering and sorting run off the main thread; `view` stays null until the
    // first build completes. Only the debounced query feeds this build.
    val committedFilter = filter.copy(query = pendingQueryForLaunch)
    var view by remember { mutableStateOf<LiveTv.View?>(null) }
    // A change to any key cancels an in-flight build and starts a new one. view keeps the previous
    // result until the new one is assigned, so the list does not blank while rebuilding.
    // committedFilter is rebuilt on every recomposition, but it restarts the effect only when it
    // differs by equals.
    LaunchedEffect(index, committedFilter, favourites, recents, liveness) {
        // Before the catalogue is ready no build runs and view keeps its current value.
        val idx = index ?: return@LaunchedEffect
        view = withContext(Dispatchers.Default) {
            LiveTv.view(idx.channels, committedFilter, idx, favourites, recents, LiveCheck::isGood, LiveCheck::isPending)
        }
    }
    // Until the first build finishes, these defaults give an empty list and zero counts.
    val channels = view?.list ?: emptyList()
    val pending = view?.pending ?: 0
    val all = view?.all ?: 0

    // Platform default width is switched off so the floating window sets its own size.
    Dialog(
        onDismiss,
        DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        FloatingWindow(
            title = "Live TV",
            onClose = onDismiss,
            tag = "fw_livetv",
        ) {
            Column(Modifier.fillMaxSize().padding(12.dp)) {
                // The field shows the raw query immediately, while the list follows the debounced
                // copy.
                OutlinedTextField(
                    value = filter.query,
                    onValueChange = { filter = filter.copy(query = it) },
                    placeholder = { Text("Search channels…") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Each dimension chip works as a toggle. When a value is set, a tap clears it
                    // back to null; when none is set, a tap opens that dimension's picker. For
                    // example, with a country set, the first tap clears it and a second tap opens
                    // the country list.
                    Chip(filter.country ?: "Country", filter.country != null) {
                        if (filter.country != null) filter = filter.copy(country = null) else pick = Pick.COUNTRY
                    }
                    Chip(filter.language ?: "Language", filter.language != null) {
                        if (filter.language != null) filter = filter.copy(language = null) else pick = Pick.LANGUAGE
                    }
                    Chip(filter.region ?: "Region", filter.region != null) {
                        if (filter.region != null) filter = filter.copy(region = null) else pick = Pick.REGION
                    }
                    // Clearing the category also resets adult, so the adult flag does not outlive
                    // the category that set it.
                    Chip(filter.category ?: "Category", filter.category != null) {
                        if (filter.category != null) {
                            filter = filter.copy(category = null, adult = false)
                        } else {
                            pick = Pick.CATEGORY
                        }
                    }
                    // Sort is never drawn as active, and a tap always opens its picker.
                    Chip("Sort", false) { pick = Pick.SORT }
                }
                Spacer(Modifier.height(8.dp))
                // The loading case is checked first, so the busy text appears only once a view
                // exists, for example "40 of 1200 channels · checking 15…".
                val status = when {
                    loadState !is LiveTv.Load.Ready || view == null -> "Loading channels…"
                    busy == 1 -> "${channels.size} of $all channels · checking $pending…"
                    else -> "${channels.size} of $all channels"
                }
                Text(status, color = Muted, fontSize = 12.sp)
                // The list is shown as soon as an index exists, even if the first build has not
                // produced channels yet.
                if (index != null) {
                    LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                        // Favourite toggling is suspending, so it runs in the remembered scope;
                        // the star follows the favourites flow once it updates.
                        items(channels) { c ->
                            ChannelRow(
                                c,
                                index,
                                c.id in favourites,
                                onFav = { scope.launch { LiveTv.toggleFavourite(context, c.id) } },
                                onPlay = { LiveTv.play(context, c) },
                            )
                        }
                    }
                }
            }
        }
    }

    // 18+ confirmation, shown only when safe mode is off.
    if (ageAsk && !safeMode) {
        // Confirming records the age check through setAgeOk and applies "xxx" with adult on
        // directly, without reopening the picker. The !safeMode condition hides this dialog if
        // safe mode is on, even while ageAsk is true.
        AlertDialog(
            onDismissRequest = { ageAsk = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        LiveTvUi.setAgeOk(context)
                        ageAsk = false
                        filter = filter.copy(category = "xxx", adult = true)
                    },
                    modifier = Modifier.testTag("age_yes"),
                ) { Text("I'm 18 or older") }
            },
            dismissButton = {
                TextButton(onClick = { ageAsk = false }) { Text("Cancel") }
            },
            title = { Text("Adult content") },
            text = { Text("This category may contain adult content. Confirm that you are 18 or older to continue.") },
        )
    }

    // A pick chosen while the catalogue is still loading stays pending, and its dialog appears
    // once the index arrives.
    pick?.let { which ->
        val idx = index
        if (idx != null) {
            // Every option is a (code, label) pair; for Sort, the code is the enum name and the
            // label is its display text.
            val options = when (which) {
                Pick.CATEGORY -> LiveTvUi.categoryOptions(idx.categories, safeMode).map { it.code to it.name }
                Pick.COUNTRY -> idx.countries.map { it.code to "${it.flag} ${it.name}" }
                Pick.LANGUAGE -> idx.languages.map { it.code to it.name }
                Pick.REGION -> idx.regions.map { it.code to it.name }
                Pick.SORT -> LiveTv.Sort.entries.map { it.name to it.label }
            }
            // The title comes from the enum name, so CATEGORY becomes "Category".
            PickerDialog(
                title = which.name.lowercase().replaceFirstChar { it.uppercase() },
                options = options,
                onDismiss = { pick = null },
                onPick = { code ->
                    filter = when (which) {
                        Pick.CATEGORY -> {
                            // The XXX category needs safe mode off and an 18+ confirmation.
                            if (code == "xxx") {
                                when {
                                    // With safe mode on, the filter is left as it was and the
                                    // picker still closes below.
                                    safeMode -> filter // locked — adult off
                                    // Without a recorded age confirmation, this branch raises the
                                    // age dialog, keeps the current filter and lets the picker
                                    // close.
                                    !LiveTvUi.ageOk(context) -> { ageAsk = true; filter }
                                    else -> filter.copy(category = code, adult = true)
                                }
                            } else {
                                // Any other category turns the adult flag off.
                                filter.copy(category = code, adult = false)
                            }
                        }
                        Pick.COUNTRY -> filter.copy(country = code)
                        Pick.LANGUAGE -> filter.copy(language = code)
                        Pick.REGION -> filter.copy(region = code)
                        // A null code falls back to NAME. valueOf throws on a name that is not an
                        // enum entry, but these codes come straight from Sort.entries.
                        Pick.SORT -> filter.copy(sort = LiveTv.Sort.valueOf(code ?: "NAME"))
                    }
                    pick = null
                },
            )
        }
    }
}

/** Rounded filter chip; an active chip shows a "✕" prefix. */
@Composable
internal fun Chip(label: String, on: Boolean, onClick: () -> Unit) {
    // The clip comes before the background and the click handler so both follow the rounded shape,
    // and the inner padding sits inside the tappable area.
    Text(
        text = (if (on) "\u2715 " else "") + label,
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(if (on) Accent else Color(0xFFE6EBF3))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        color = if (on) Color.White else Ink,
        fontSize = 13.sp,
        maxLines = 1,
    )
}

/** One channel: logo (or initials), name, a meta line and a favourite star. */
@Composable
internal fun ChannelRow(
    c: LiveTv.Channel,
    idx: LiveTv.Index,
    fav: Boolean,
    onFav: () -> Unit,
    onPlay: () -> Unit,
) {
    // A tap anywhere on the row plays the channel, except on the star, which has its own click
    // handler.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Color.Transparent)
            .clickable(onClick = onPlay)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color.Transparent),
            contentAlignment = Alignment.Center,
        ) {
            // With no logo, the first two letters of the name stand in, upper-cased, so "euronews"
            // shows "EU".
            if (c.logo != null) {
                val ctx = LocalContext.current
                // The request is remembered per logo value so recompositions reuse it, and the
                // size cap keeps decoding at LOGO_PX instead of the image's intrinsic size.
                val request = remember(c.logo) {
                    ImageRequest.Builder(ctx).data(c.logo).size(LOGO_PX).allowHardware(true).build()
                }
                AsyncImage(
                    model = request,
                    contentDescription = null,
                    modifier = Modifier.size(44.dp),
                    contentScale = ContentScale.Fit,
                )
            } else {
                Text(c.name.take(2).uppercase(), color = Muted, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(
                c.name,
                color = Ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Up to six parts are joined with a middle dot, and null parts are dropped. The
            // country falls back to its raw code when the index has no name for it and the code is
            // not blank. A channel with two streams and a guide could read "<flag> France · News ·
            // French · 2 streams · Guide". Because all is true on an empty list, a channel with no
            // streams also shows "Geo-blocked".
            val country = idx.countryName[c.country]
            val meta = listOfNotNull(
                country?.let { "${it.flag} ${it.name}" } ?: c.country.takeIf { it.isNotBlank() },
                c.categories.firstOrNull()?.replaceFirstChar { it.uppercase() },
                c.languages.firstOrNull()?.let { idx.languageName[it] },
                if (c.streams.size > 1) "${c.streams.size} streams" else null,
                if (c.guide) "Guide" else null,
                if (c.streams.all { it.geoBlocked }) "Geo-blocked" else null,
            ).joinToString(" \u00b7 ")
            Text(
                meta,
                color = Muted,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The filled star means the channel is a favourite. This inner click handler takes the
        // tap, so pressing the star does not also start playback.
        Text(
            if (fav) "\u2605" else "\u2606",
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .clickable(onClick = onFav)
                .padding(8.dp),
            color = if (fav) Color(0xFFE0A100) else Muted,
            fontSize = 22.sp,
        )
    }
}

/**
 * A searchable list of (code, label) options. The search text belongs to this dialog and starts
 * empty each time the dialog enters composition. Labels are matched case-insensitively as
 * substrings, so an empty search keeps every option. A tap passes the option's code to onPick, and
 * closing is left to the caller.
 */
@Composable
private fun PickerDialog(
    title: String,
    options: List<Pair<String?, String>>,
    onDismiss: () -> Unit,
    onPick: (String?) -> Unit,
) {
    var query by remember { mutableStateOf("") }
    Dialog(onDismiss) {
        Surface(shape = RoundedCornerShape(20.dp), color = Color.White) {
            Column(
                modifier = Modifier
                    .widthIn(max = 360.dp)
                    .heightIn(max = 480.dp)
                    .padding(16.dp),
            ) {
                Text(title, fontSize = 17.sp, fontWeight = FontWeight.Bold, color = Ink)
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    placeholder = { Text("Search $title…") },
                    singleLine = true,
                    modifier = Modifier
                        .fillMaxWidth(),
                )
                Spacer(Modifier.height(10.dp))
                LazyColumn(modifier = Modifier.weight(1f)) {
                    // The filter runs over the full option list on every recomposition, for
                    // example after each keystroke in the search field.
                    items(options.filter { (_, name) -> name.contains(query, ignoreCase = true) }) { (code, name) ->
                        Text(
                            name,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onPick(code) }
                                .padding(vertical = 10.dp),
                            color = Ink,
                            fontSize = 14.sp,
                        )
                    }
                }
            }
        }
    }
}

/** "NorleTia" watermark with the app logo, in a small or a large size. */
@Composable
fun LiveWatermark(small: Boolean, modifier: Modifier = Modifier) {
    // The small size uses even padding, while the large one is offset from the top and end. The
    // alpha applies to the logo and the text together.
    Row(
        modifier = modifier
            .then(if (small) Modifier.padding(6.dp) else Modifier.padding(top = 40.dp, end = 16.dp))
            .alpha(0.6f)
            .testTag("live_watermark"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        NorletiaLogo(
            "",
            Modifier.size(if (small) 14.dp else 22.dp),
        )
        Spacer(Modifier.width(4.dp))
        // The shadow keeps the white text readable over light backgrounds.
        Text(
            text = "NorleTia",
            color = Color.White,
            fontSize = if (small) 10.sp else 14.sp,
            fontWeight = FontWeight.Bold,
            style = TextStyle(shadow = Shadow(Color(0x99000000), blurRadius = 4f)),
        )
    }
}
