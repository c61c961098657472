/*
 * Builds a full-screen dialog that shows details for one place given by a PlaceSeed: a title, a
 * breadcrumb, coordinates, weather and contact facts, then sections for the summary, notable
 * spots, emergency numbers, configured info cards and nearby points of interest. Each data source
 * is loaded by its own coroutine effect or produceState. The results go into remembered state that
 * the section composables read, so each section shows loading or fallback text until its own value
 * arrives. Place info is fetched first, and the summary and facts are fetched only from its
 * result. The resolved country and region then key the info-card load. Small private composables
 * render each section, and launch, Loading and PoiRow are internal helpers.
 */
package com.norletia.pro.place

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.norletia.pro.ui.Notices
import com.norletia.pro.ui.overlay.Dialog
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

/** Sheet palette. */
internal val Ink = Color(0xFF1B2330)
/**
 * Secondary text colour, used for breadcrumbs, coordinates, labels and loading text.
 */
internal val Muted = Color(0xFF5D6B7C)
internal val Accent = Color(0xFF0E8C7F)
internal val Card = Color(0xFFF2F5F9)

/**
 * Place details sheet: header, place facts and sections for about, notable spots, emergency
 * numbers, info cards and nearby POIs. Failure isolation: every data load catches its own
 * failure and falls back to a neutral value; one broken call can never blank the rest of the
 * sheet.
 */
@Composable
fun PlaceDetailsSheet(
    seed: PlaceSeed,
    lang: String,
    weatherLine: String?,
    onDismiss: () -> Unit,
    onOpenUrl: (String) -> Unit
) {
    // The activity-bound ctx is kept for starting intents and showing toasts. The loaders get the
    // application context instead.
    val ctx = LocalContext.current
    val app = ctx.applicationContext
    // Info stays null both while loading and after a failed lookup. The separate infoLoaded flag
    // lets AboutContent tell these two cases apart.
    val info = remember { mutableStateOf<PlaceInfo.Info?>(null) }
    val infoLoaded = remember { mutableStateOf(false) }

    /** Wikidata facts (website, phone) loaded after [info]. */
    val facts = remember { mutableStateOf<PlaceInfo.Facts?>(null) }
    val summary = remember { mutableStateOf<PlaceInfo.Summary?>(null) }
    val summaryLoaded = remember { mutableStateOf(false) }

    val notables = remember { mutableStateOf<List<Notable.Spot>?>(null) }
    // A null value means the table is still loading, and EmergencyContent shows a loading text for
    // it. The load runs on the IO dispatcher when this composable enters composition.
    val emergency = produceState<Map<String, Emergency.Numbers>?>(initialValue = null) {
        value = withContext(Dispatchers.IO) { Emergency.load(app) }
    }

    /** Resolve info for the seed place, then summary and facts from it. */
    LaunchedEffect(seed, lang) {
        // CancellationException is rethrown so a restart for a new seed or language stops the
        // chain rather than being treated as a failure. Any other exception turns into null. The
        // state is not cleared on restart, so values for the previous seed stay visible until they
        // are replaced.
        info.value = runCatching { PlaceInfo.info(app, seed.lat, seed.lon, lang) }
            .onFailure { if (it is CancellationException) throw it }.getOrNull()
        // Set even when the lookup failed, so the About section can stop showing "Loading…".
        infoLoaded.value = true
        // Summary and facts are requested one after the other and only when info resolved. When
        // info is null they stay null, while summaryLoaded still becomes true.
        summary.value =
            info.value?.let { runCatching { PlaceInfo.summary(app, it, lang) }
                .onFailure { if (it is CancellationException) throw it }.getOrNull() }
        summaryLoaded.value = true
        facts.value =
            info.value?.let { runCatching { PlaceInfo.wikidataFacts(app, it) }
                .onFailure { if (it is CancellationException) throw it }.getOrNull() }
    }

    // This runs as a separate effect, so notable spots load in parallel with the info chain. A
    // failure yields an empty list, so null only ever means still loading.
    LaunchedEffect(seed, lang) {
        notables.value = runCatching { Notable.load(app, seed.lat, seed.lon, lang) }
            .onFailure { if (it is CancellationException) throw it }.getOrDefault(emptyList())
    }

    /** Country code: from the place info when present, else from the seed. */
    val cc =
        (info.value?.cc?.takeIf { it.isNotBlank() } ?: seed.cc)
            .uppercase(Locale.US)

    /** Region: from the place info when present, else from the seed. */
    val stateKey = info.value?.state?.takeIf { it.isNotBlank() } ?: seed.state

    /**
     * Country-/region-scoped info cards, reloaded when either key changes — same failure
     * isolation as the other blocks.
     */
    val cards = remember { mutableStateOf<List<PlaceConfig.Card>>(emptyList()) }
    // Keyed on the derived keys, so the first run uses the seed's country and region. The effect
    // reruns when info arrives with different ones. For example, seed cc "fr" with info still null
    // gives "FR", and a later info cc "be" changes cc to "BE" and reloads the cards. Uppercasing
    // uses Locale.US so locale-specific case rules cannot alter the code.
    LaunchedEffect(cc, stateKey) {
        // On failure the list is empty and no card sections are rendered.
        cards.value = runCatching { PlaceConfig.cards(app, cc, stateKey) }.getOrDefault(emptyList())
    }

    /** Nearby POIs for the selected category; reloaded on category change, retry or new seed. */
    val poiCategory = remember { mutableStateOf(Overpass.Cat.HOSPITAL) }
    // A null value means no result yet, and poisLoading marks a fetch in progress.
    val pois = remember { mutableStateOf<Overpass.Result?>(null) }
    val poisLoading = remember { mutableStateOf(false) }
    // Incrementing this token restarts the effect below with the same category and seed.
    val retryToken = remember { mutableIntStateOf(0) }
    // Runs once at start and again whenever the category, the retry token or the seed changes.
    LaunchedEffect(poiCategory.value, retryToken.intValue, seed) {
        // The previous result is cleared first, so a stale list from another category is never
        // shown during the fetch.
        poisLoading.value = true
        pois.value = null
        pois.value = runCatching {
            NearbyChain.find(app, poiCategory.value, seed.lat, seed.lon)
        }.getOrElse {
            // Cancellation is passed on. Any other failure becomes an empty result that carries a
            // message for the user.
            if (it is CancellationException) throw it
            Overpass.Result(emptyList(), "Couldn't load nearby places.", false)
        }
        // Not reached if the effect is cancelled, but the restarted run sets the flag to true
        // again anyway.
        poisLoading.value = false
    }

    // Turning off usePlatformDefaultWidth lets the 96% width below apply instead of the platform's
    // default dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // Sheet card: 96% of the width, 92% of the height, rounded, white.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.96f)
                .fillMaxHeight(0.92f)
                .clip(RoundedCornerShape(20.dp))
                .background(Color.White)
                .testTag("place_sheet"),
            verticalArrangement = Arrangement.Top
        ) {
            // Header row: title + close button on the right.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 8.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1 makes the title take the free space and pushes the Close button to the
                // right edge.
                Text(
                    "📍 Place details",
                    color = Ink,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                TextButton(onClick = onDismiss) { Text("Close") }
            }

            // Scrollable body.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.Top
            ) {
                // Passes the same derived cc that keys the cards and emergency lookups.
                HeroRow(info.value, seed, cc, weatherLine, facts.value, onDismiss, onOpenUrl, ctx)
                Spacer(Modifier.height(8.dp))

                Section("About") {
                    AboutContent(info.value, summary.value, infoLoaded.value, summaryLoaded.value)
                }

                Section("Special about this place") {
                    SpotsSection(onDismiss, onOpenUrl, notables)
                }

                // The country name is appended as " · name" only once the table has loaded and
                // forCountry returns a non-blank country. Otherwise the plain title is shown.
                Section("Emergency numbers" +
                    (emergency.value?.let { Emergency.forCountry(it, cc).country }?.takeIf { it.isNotBlank() }?.let { " · $it" } ?: "")
                ) {
                    EmergencyContent(emergency.value, cc, ctx)
                }

                // Config-driven info cards.
                for (card in cards.value) {
                    // A card with a blank title is shown under the heading "Info".
                    Section(card.title.ifBlank { "Info" }) {
                        CardContent(card, onDismiss, onOpenUrl, ctx)
                    }
                }

                Section("Nearby") {
                    // The call returns a ColumnScope content function, which is invoked here with
                    // this section's scope as receiver.
                    PlaceDetailsSheetSectionContent(poiCategory, pois, poisLoading, retryToken, onDismiss, onOpenUrl, ctx)(this)
                }
                Spacer(Modifier.height(12.dp))
            }
        }
    }
}

@Composable
private fun HeroRow(
    info: PlaceInfo.Info?,
    seed: PlaceSeed,
    cc: String,
    weatherLine: String?,
    facts: PlaceInfo.Facts?,
    onDismiss: () -> Unit,
    onOpenUrl: (String) -> Unit,
    ctx: Context
) {
    // Uses the info's city when it is non-blank, otherwise the seed name up to its first comma.
    // "Lyon, France" gives "Lyon", and a name without a comma is used whole.
    val seedTitle = info?.city?.takeIf { it.isNotBlank() } ?: seed.name.substringBefore(',')
    Text(seedTitle, color = Ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
    // An info value replaces the seed value whenever it is non-null, even if blank, and blanks are
    // then filtered out. distinct drops repeats, such as a state that equals the country, so "A ·
    // B · B" becomes "A · B".
    val breadcrumb = listOf(
        info?.district ?: seed.district,
        info?.state ?: seed.state,
        info?.country ?: cc
    ).filter { it.isNotBlank() }.distinct()
    if (breadcrumb.isNotEmpty()) {
        Text(breadcrumb.joinToString(" · "), color = Muted, fontSize = 13.sp)
    }
    // Raw coordinates, five decimals.
    Text(
        String.format(Locale.US, "%.5f, %.5f", seed.lat, seed.lon),
        color = Muted,
        fontSize = 12.sp
    )
    if (!weatherLine.isNullOrBlank()) {
        Text(
            weatherLine,
            color = Ink,
            fontSize = 13.sp,
            modifier = Modifier.padding(top = 4.dp)
        )
    }
    // The website button closes the sheet before opening the URL. The phone button opens the
    // dialer and leaves the sheet open.
    if (facts != null) {
        // Website and phone from the Wikidata facts, as tappable buttons.
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            if (facts.website.isNotBlank()) TextButton(onClick = { onDismiss(); onOpenUrl(facts.website) }) { Text("🌐 Website") }
            // ACTION_DIAL only pre-fills the dialer and does not place the call.
            if (facts.phone.isNotBlank()) TextButton(onClick = {
                launch(ctx, Intent(Intent.ACTION_DIAL).apply { data = Uri.parse("tel:${facts.phone}") })
            }) { Text("📞 ${facts.phone}") }
        }
    }
}

@Composable
private fun AboutContent(
    info: PlaceInfo.Info?,
    summary: PlaceInfo.Summary?,
    infoLoaded: Boolean,
    summaryLoaded: Boolean
) {
    // The summary text wins whenever present. Otherwise "No extract available." is shown when info
    // failed or when the summary load finished for a resolved place. "Loading…" is shown while
    // either load is pending. For example, infoLoaded true with info null gives the no-extract
    // text, even though summaryLoaded may still be false.
    val text = summary?.text ?: if (info == null && infoLoaded) {
        "No extract available."
    } else if (summaryLoaded && info != null) {
        "No extract available."
    } else {
        "Loading…"
    }
    Text(text, color = Ink, fontSize = 13.sp)
}

@Composable
private fun EmergencyContent(
    table: Map<String, Emergency.Numbers>?,
    cc: String,
    ctx: Context
) {
    if (table == null) {
        Text("Loading…", color = Muted, fontSize = 13.sp)
        return
    }
    // The country name from this same lookup is shown in the section title.
    val n = Emergency.forCountry(table, cc)
    // Only non-blank numbers get a row, and the general number is labelled "Emergency".
    val rows = listOf(
        "Police" to n.police,
        "Ambulance" to n.ambulance,
        "Fire" to n.fire,
        "Emergency" to n.general
    ).filter { it.second.isNotBlank() }
    // When every number is blank, a single notice replaces the rows.
    if (rows.isEmpty()) Text("No emergency numbers.", color = Muted, fontSize = 13.sp) else {
        Column {
            rows.forEach { (label, number) ->
                Row(modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("$label:", color = Muted, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    Text(number, color = Ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    // Each row's Call button pre-fills the dialer with that row's number.
                    TextButton(onClick = {
                        launch(
                            ctx,
                            Intent(Intent.ACTION_DIAL).apply { data = Uri.parse("tel:$number") }
                        )
                    }) { Text("📞 Call", fontSize = 12.sp) }
                }
            }
        }
    }
}

@Composable
private fun CardContent(
    card: PlaceConfig.Card,
    onDismiss: () -> Unit,
    onOpenUrl: (String) -> Unit,
    ctx: Context
) {
    // Each of the body, the link and the phone is shown only when non-blank, so a card can render
    // just its title.
    if (card.body.isNotBlank()) Text(card.body, color = Ink, fontSize = 13.sp)
    if (card.url.isNotBlank()) TextButton(onClick = { onDismiss(); onOpenUrl(card.url) }) {
        Text(card.url.substringAfter("//").substringBefore('/') + " ↗", color = Accent, fontSize = 13.sp)
    }
    if (card.phone.isNotBlank()) TextButton(onClick = DialNumberAction(card.phone, ctx)) { Text("📞 ${card.phone}", fontSize = 12.sp) }
}

/**
 * FLAG_ACTIVITY_NEW_TASK lets the start succeed from a non-activity context. Any failure to start,
 * such as no matching app, becomes a toast instead of a crash. addFlags changes the passed intent
 * itself.
 */
internal fun launch(ctx: Context, intent: Intent) {
    runCatching { ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        .onFailure { Notices.toast(ctx, "No app can open this") }
}

/**
 * The outer vertical padding comes before clip and background, so it spaces the cards apart. The
 * inner 12dp padding sits inside the tinted rounded card.
 */
@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Card)
            .padding(12.dp)
    ) {
        Text(
            title,
            color = Ink,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(bottom = 6.dp)
        )
        content()
    }
}

/**
 * A small accent-coloured spinner followed by a muted label, laid out in one row.
 */
@Composable
internal fun Loading(text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(
            modifier = Modifier.size(14.dp),
            strokeWidth = 2.dp,
            color = Accent
        )
        Spacer(Modifier.width(8.dp))
        Text(text, color = Muted, fontSize = 12.sp)
    }
}

/**
 * Every action is handed to the caller through a callback. Call and Web appear only when the POI
 * has a phone or a website, while Go and share are always shown.
 */
@Composable
internal fun PoiRow(
    poi: Overpass.Poi,
    onCall: () -> Unit,
    onWeb: () -> Unit,
    onDirections: () -> Unit,
    onShare: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color.White)
            .padding(10.dp)
    ) {
        // Name and distance.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                poi.name,
                color = Ink,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                modifier = Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis
            )
            // The distance in metres, formatted by Overpass.formatDistance.
            Text(
                Overpass.formatDistance(poi.distM),
                color = Accent,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
        // Phone and hours, when known.
        if (poi.phone.isNotBlank()) Text("☎ ${poi.phone}", color = Muted, fontSize = 12.sp)
        if (poi.hours.isNotBlank()) Text(
            "🕒 ${poi.hours}",
            color = Muted,
            fontSize = 12.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            if (poi.phone.isNotBlank()) TextButton(onClick = onCall) { Text("📞 Call") }
            if (poi.website.isNotBlank()) TextButton(onClick = onWeb) { Text("🌐 Web") }
            TextButton(onClick = onDirections) { Text("🧭 Go") }
            TextButton(onClick = onShare) { Text("📤") }
        }
    }
}
