/*
 * Draws the home screen's clock, place line, weather alerts and quick-action row with Jetpack
 * Compose, reading settings from NextGen and live location from LiveLocation. HomeClockWeather is
 * the entry point: it starts or stops GPS following when the weather settings change, reloads
 * WeatherRepo results whenever the place, a refresh counter or the live GPS place changes, and
 * passes the current-conditions line to PlaceUi through a SideEffect. HomeClock stacks the silver
 * digits, a gradient divider, the date and the place line, and the place line turns GPS on or off
 * on tap. The setup, details and single-alert dialogs open from local state flags. Each time
 * display runs its own coroutine loop that wakes at the next second or minute boundary.
 */
package com.norletia.pro.nextgen

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.home.QuickActionIcon
import com.norletia.pro.place.PlaceUi
import com.norletia.pro.ui.menu.MenuIconTile
import com.norletia.pro.ui.overlay.AlertDialog
import com.norletia.pro.ui.theme.ActiveTrendingTheme
import com.norletia.pro.ui.theme.GlossTone
import com.norletia.pro.ui.theme.NorletiaColors
import com.norletia.pro.ui.theme.TrendingPalette
import com.norletia.pro.ui.theme.glossSurface
import java.text.DateFormat
import java.util.Date
import kotlin.text.isBlank
import kotlin.text.startsWith
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/* ──────────────── Clock ──────────────── */

/**
 * Every tone worth choosing a clock colour from.
 */
private fun paletteTones(p: TrendingPalette): List<Int> = listOf(
    p.primary, p.secondary, p.deep, p.bright,
    p.metalTop, p.metalMid, p.metalBottom, p.metalDark, p.promo,
).map(Color::toArgb)

/**
 * The home clock: digits, a thin divider, the date and the place line. Hidden
 * entirely when the clock is switched off.
 */
@Composable
fun HomeClock(
    onColor: Color,
    mutedColor: Color,
    hasImage: Boolean = onColor == NorletiaColors.onImage,
) {
    // Returning here drops every child from composition, so the second and minute loops in the
    // digit and date composables are cancelled while the clock is off.
    if (!NextGen.showClock) return
    val palette = ActiveTrendingTheme.palette

    /** Never let the clock land on a colour that vanishes into the theme. */
    val choice = remember(palette, hasImage) {
        // The background is worked out from the gradient's top and middle colours and whether an
        // image sits behind it. choose then picks from the palette's nine tones against that
        // background. The remember keys mean this runs again only when the palette or hasImage
        // changes.
        val bg = ClockStyle.backgroundBehind(
            palette.gradientTop.toArgb(),
            palette.gradientMid.toArgb(),
            hasImage,
        )
        ClockStyle.choose(paletteTones(palette), bg)
    }
    // choice.digits is an ARGB int, so it is wrapped back into a Color. Only the date line uses
    // this colour; the silver digits ignore it.
    val clockOnColor = Color(choice.digits)
    // The date's accent takes the theme's own bright swatch.
    val bright = palette.bright
    Column(
        modifier = Modifier.fillMaxWidth().clickable {
        },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The digits take only hasImage, which selects their gradient ramp, so the palette does
        // not change their colour.
        SilverClockDigits(hasImage)

        // A 120 by 1 dp rule whose gradient is transparent at both ends, so it fades out instead
        // of ending sharply.
        Box(
            Modifier
                .padding(vertical = 4.dp)
                .width(120.dp)
                .height(1.dp)
                .background(
                    Brush.horizontalGradient(
                        listOf(
                            Color.Transparent, Color(0xFFDCE1E8), Color(0xFF9AA3AF),
                            Color(0xFFDCE1E8), Color.Transparent,
                        )
                    )
                )
        )

        // The date is drawn at 88% of the chosen colour. choice.white switches FloatingText into
        // its glow mode, and the palette's bright swatch is the glow tint.
        ClockDate(clockOnColor.copy(alpha = 0.88f), choice.white, bright)
        // The place line keeps the caller's muted colour rather than the theme-picked one.
        ClockPlace(mutedColor)
    }
}

/** Soft floating text with the requested glow. */
@Composable
private fun FloatingText(
    text: String,
    color: Color,
    glow: Boolean,
    glowColor: Color,
    style: TextStyle,
) {
    // Density is needed because Shadow takes pixel values, so each dp size is converted here.
    val d = LocalDensity.current
    // A drop shadow 3 dp below the text with an 8 dp blur. It is darker in glow mode (55% black
    // instead of 35%).
    val tEmbossShadow = Shadow(
        color = Color.Black.copy(alpha = if (glow) 0.55f else 0.35f),
        offset = Offset(0f, with(d) { 3.dp.toPx() }),
        blurRadius = with(d) { 8.dp.toPx() },
    )
    // A halo with no offset. In glow mode it uses the glow colour at 75%; otherwise it is white at
    // 85%.
    val tSoftGlow = Shadow(
        color = if (glow) glowColor.copy(alpha = 0.75f) else Color.White.copy(alpha = 0.85f),
        offset = Offset.Zero,
        blurRadius = with(d) { 14.dp.toPx() },
    )
    // Box draws its children in order, so the faint 30% copy carrying the halo sits underneath and
    // the real text with its drop shadow goes on top. Swapping them would lay the haze over the
    // crisp text.
    Box(contentAlignment = Alignment.Center) {
        Text(
            text = text,
            style = style.copy(
                color = (if (glow) glowColor else Color.White).copy(alpha = 0.3f),
                shadow = tSoftGlow,
            ),
        )
        Text(
            text = text,
            style = style.copy(color = color, shadow = tEmbossShadow),
        )
    }
}

/**
 * Home clock drawn with a vertical silver gradient. The main digits are large;
 * the remaining part, when present, is shown smaller beside them with the same
 * gradient.
 */
@Composable
private fun SilverClockDigits(onImage: Boolean) {
    // Holds wall-clock millis so that each write recomposes the digits. In the loop below, a read
    // at 12,345,678 ms is 678 ms into its second, so the delay is 322 ms and the next read lands
    // on 12,346,000.
    val now = remember { mutableStateOf(System.currentTimeMillis()) }
    // Refresh the time, then sleep until the next whole second.
    LaunchedEffect(Unit) { while (true) { now.value = System.currentTimeMillis(); delay(1_000L - (now.value % 1_000L)) } }
    // The clock24 flag chooses 12- or 24-hour output, and the result goes straight to split.
    val parts = ClockFormat.time(now.value, NextGen.clock24)
    // split yields the large part and an optional smaller part. An empty second string means only
    // the large digits are drawn.
    val (mainText, secText) = SilverClock.split(parts)
    // The ramp is a list of ARGB ints chosen by onImage. Both texts map it to Colors for the same
    // vertical gradient, so the small part matches the large one.
    val ramp = SilverClock.ramp(onImage)

    Row(
        modifier = Modifier.testTag("home_clock_silver"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Bottom,
    ) {
        // 46 sp thin digits. The shadow's offset and blur are raw floats, so they are pixels
        // rather than dp: 2 px down, 6 px blur, at 0x55 alpha black.
        Text(
            text = mainText,
            style = androidx.compose.ui.text.TextStyle(
                brush = Brush.verticalGradient(ramp.map { Color(it) }),
                shadow = Shadow(
                    color = Color(0x55000000.toInt()),
                    offset = Offset(0f, 2f), blurRadius = 6f,
                ),
                fontSize = 46.sp,
                fontWeight = FontWeight.Thin,
                letterSpacing = 2.sp,
            ),
        )
        if (secText.isNotEmpty()) {
            // The Row aligns children to the bottom, and the 9 dp bottom padding lifts the 13 sp
            // text off the baseline of the large digits.
            Text(
                text = secText,
                modifier = Modifier.padding(start = 4.dp, bottom = 9.dp),
                style = androidx.compose.ui.text.TextStyle(
                    brush = Brush.verticalGradient(ramp.map { Color(it) }),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Light,
                    letterSpacing = 1.sp,
                ),
            )
        }
    }
}

/**
 * Same one-second loop as SilverClockDigits, but the whole formatted time goes through
 * FloatingText in a 21 sp bold monospace face, so the width stays steady as the digits change.
 */
@Composable
private fun ClockDigits(color: Color, white: Boolean, glowTint: Color) {
    val now = remember { mutableStateOf(System.currentTimeMillis()) }
    // Refresh the time, then sleep until the next whole second.
    LaunchedEffect(Unit) {
        while (true) {
            now.value = System.currentTimeMillis()
            // When the read falls exactly on a second (remainder 0), the delay is a full 1,000 ms
            // rather than 0, so the loop never spins.
            delay(1_000L - (now.value % 1_000L))
        }
    }
    val fmt = NextGen.clock24
    // Reading now.value here ties recomposition to each tick. The format flag is read again every
    // time, so a change to clock24 shows on the next tick at the latest.
    val text = ClockFormat.time(now.value, fmt)
    FloatingText(text, color, white, glowTint, androidx.compose.ui.text.TextStyle(
        fontSize = 21.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
        letterSpacing = 1.sp,
    ))
}

// ── Clock date line, drawn with FloatingText and refreshed once a minute.
@Composable
private fun ClockDate(color: Color, white: Boolean, glowTint: Color) {
    // Holds the time that the date is formatted from. It only changes once per minute, so the date
    // line recomposes rarely.
    val now = remember { mutableStateOf(System.currentTimeMillis()) }
    // minute-waiter: wakes just after each minute boundary instead of every second
    LaunchedEffect(Unit) {
        while (true) {
            now.value = System.currentTimeMillis()
            // The delay targets 50 ms past the next minute boundary. A read 59,990 ms into a
            // minute waits 60 ms, waking 50 ms into the next minute. From then on each read is 50
            // ms in, giving 60,050 − 50 = 60,000 ms, so every read falls just after the boundary
            // rather than on it.
            delay(60_050 - (now.value % 60_000))
        }
    }
    // showDayName decides whether the weekday is part of the formatted date.
    val txt = ClockFormat.date(now.value, NextGen.showDayName)
    val style = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 2.sp)
    FloatingText(txt, color, white, glowTint, style)
}

// ── Live clock place (tap to toggle GPS, long-press for details).
// When the live city changes, the details sheet refreshes in place.
@SuppressLint("MissingPermission")
@Composable
private fun ClockPlace(mutedColor: Color) {
    // gps is the latest live place from the flow, and liveAddr is the status text shown when no
    // place name is available yet.
    val gps by LiveLocation.place.collectAsState()
    val liveAddr by LiveLocation.status.collectAsState()
    // How the label is chosen: weather off gives null. Place "gps" uses the live place's name,
    // falling back to the status text. Any other value is a stored encoded place decoded back into
    // a name; a failed decode gives null.
    val place = if (NextGen.weatherEnabled) {
        if (NextGen.weatherPlace == "gps") gps?.name ?: liveAddr
        else Weather.Place.decode(NextGen.weatherPlace)?.name
    } else null
    // Controls the place-details sheet opened by long-press.
    var showView by remember { mutableStateOf(false) }
    // The seed is rebuilt when the live place or the stored place changes. It is null when there
    // is no place, and then long-press does nothing and the sheet cannot show.
    val seed = remember(gps, NextGen.weatherPlace) {
        (if (NextGen.weatherPlace == "gps") gps else Weather.Place.decode(NextGen.weatherPlace))
            ?.let { com.norletia.pro.place.PlaceSeed(it.name, it.lat, it.lon, it.district, it.state, it.countryCode) }
    }
    val ctx = LocalContext.current
    // Runs once when this line enters composition, reading the stored location switch with the
    // current context.
    LaunchedEffect(Unit) { LiveLocation.loadSwitch(ctx) }
    // On a grant, this switches weather to GPS and clears the user-off flag. A denial leaves
    // everything as it was.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> if (granted) { NextGen.updateWeather(true, "gps"); LiveLocation.setUserOff(ctx, false) } }
    // Turning off happens only when following GPS, not already user-off, and holding a live place;
    // it sets the flag but leaves weatherPlace as "gps". Every other case turns on. Without
    // permission it only launches the request, and the rest happens in the callback above.
    val toggle = {
        when {
            // location is on with a live GPS place → hard-off toast.
            !LiveLocation.userOff && NextGen.weatherPlace == "gps" && gps != null -> {
                LiveLocation.setUserOff(ctx, true)
                Toast.makeText(ctx, "Location OFF", Toast.LENGTH_SHORT).show()
            }
            else -> {
                if (!LiveLocation.hasPermission(ctx)) {
                    permLauncher.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
                } else {
                    // If the location provider is off, the system location settings open in a new
                    // task, and a failed start is swallowed by runCatching. GPS weather is
                    // switched on either way.
                    if (!LiveLocation.providerOn(ctx)) runCatching {
                        ctx.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                    NextGen.updateWeather(true, "gps")
                    LiveLocation.setUserOff(ctx, false)
                    Toast.makeText(ctx, "Location ON", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    // A null or blank place shows the "Location off" prompt, so tapping the line is also how the
    // user turns location on.
    Text(
        "📍 " + (place?.takeIf { it.isNotBlank() } ?: run {
            // the switch state is read here; the label is the same either way
            LiveLocation.userOff
            "Location off · tap to turn on"
        }),
        color = mutedColor, fontSize = 11.sp, textAlign = TextAlign.Center,
        overflow = TextOverflow.Ellipsis, maxLines = 1,
        modifier = Modifier.padding(start = 8.dp, end = 8.dp, top = 2.dp)
            .combinedClickable(onLongClick = { if (seed != null) showView = true }, onClick = toggle)
            .testTag("home_place")
    )
    // PlaceUi.weatherLine here is the string HomeClockWeather writes in its SideEffect. The
    // sheet's dismiss callback just clears showView.
    if (showView && seed != null) com.norletia.pro.place.PlaceDetailsSheet(
        seed, com.norletia.pro.place.PlaceUi.lang, com.norletia.pro.place.PlaceUi.weatherLine,
        { showView = false }, {}
    )
}

/**
 * Top of the home clock area. It owns the weather load, the first-run location prompt and all the
 * weather dialogs, and it lays out the clock with up to two alert rows beneath.
 */
@Composable
fun HomeClockWeather(
    onColor: Color, mutedColor: Color,
    onOpenUrl: (String) -> Unit,
    hasImage: Boolean = onColor == NorletiaColors.onImage
) {
    val ctx = LocalContext.current
    var setupOpen by remember { mutableStateOf(false) }
    var detailsOpen by remember { mutableStateOf(false) }
    var openAlert by remember { mutableStateOf<WeatherAlerts.Alert?>(null) }
    var result by remember { mutableStateOf<WeatherRepo.Result?>(null) }
    var loading by remember { mutableStateOf(false) }
    var reloadTick by remember { mutableStateOf(0) }   // bump to force refetch
    // While following GPS, the encoded place is an extra key for the weather load below,
    // so a new place triggers a refetch.
    val completePlace by LiveLocation.place.collectAsState()
    // Null unless following GPS. In GPS mode the encoded live place changes whenever the place
    // moves, which restarts the load effect below.
    val placeKey = if (NextGen.weatherPlace == "gps") completePlace?.encode() else null

    // Start/stop live GPS follow whenever the weather settings change.
    LaunchedEffect(NextGen.weatherEnabled, NextGen.weatherPlace) {
        // LiveLocation.wanted decides, and the effect reruns whenever the enabled flag or the
        // place setting changes.
        if (LiveLocation.wanted()) LiveLocation.start(ctx) else LiveLocation.stop()
    }

    // One-time prompt to allow location access, shown only when PermissionGate grants the
    // startup slot for "location".
    val permPrefs = remember { ctx.getSharedPreferences("norletia_perm", Context.MODE_PRIVATE) }
    // Evaluated once per entry into composition. Because && short-circuits,
    // claimStartup("location") is called only when the prompt has not been answered and GPS
    // weather is not already permitted, so no startup slot is claimed needlessly.
    var askLocation by remember {
        mutableStateOf(
            !permPrefs.getBoolean("loc_asked", false) &&
                !(NextGen.weatherPlace == "gps" && LiveLocation.hasPermission(ctx)) &&
                com.norletia.pro.privacy.PermissionGate.claimStartup("location")
        )
    }
    // Every result ends the "location" gate. A grant turns on GPS weather and starts following. A
    // denial opens the setup dialog only when weather is off; with weather already on, nothing
    // else changes.
    val locLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestPermission()
    ) { granted ->
        com.norletia.pro.privacy.PermissionGate.end("location")
        if (granted) {
            // Turn on GPS weather and start following the location.
            NextGen.updateWeather(enabled = true, place = "gps")
            LiveLocation.start(ctx)
        } else if (!NextGen.weatherEnabled) {
            setupOpen = true   // denied: open the weather setup instead
        }
    }
    // Each way out of this dialog stores loc_asked and ends the gate: outside dismiss, Allow
    // (ended in the launcher callback on API 23 and up, or directly below), Search a Place and
    // Later. That keeps the gate from staying claimed.
    if (askLocation) {
        AlertDialog(
            onDismissRequest = { askLocation = false; permPrefs.edit().putBoolean("loc_asked", true).apply(); com.norletia.pro.privacy.PermissionGate.end("location") },
            confirmButton = {
                TextButton(onClick = {
                    permPrefs.edit().putBoolean("loc_asked", true).apply()
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // API 23 and up asks for the runtime permission here. Below that, it is
                        // granted at install, so GPS weather is switched on without a prompt.
                        locLauncher.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
                    } else {
                        // No launcher callback runs on this path, so the gate is ended here
                        // instead.
                        com.norletia.pro.privacy.PermissionGate.end("location")
                        NextGen.updateWeather(enabled = true, place = "gps"); LiveLocation.start(ctx)
                    }
                    askLocation = false
                }) { Text("Allow") }
            },
            dismissButton = {
                Row(verticalAlignment = Alignment.Top) {
                    // Records the answer, releases the gate and opens the city search dialog in
                    // place of the permission request.
                    TextButton(onClick = { permPrefs.edit().putBoolean("loc_asked", true).apply(); askLocation = false; setupOpen = true; com.norletia.pro.privacy.PermissionGate.end("location") }) { Text("Search a Place") }
                    // Records the answer and releases the gate without changing any weather
                    // setting, so the prompt does not return.
                    TextButton(onClick = { permPrefs.edit().putBoolean("loc_asked", true).apply(); askLocation = false; com.norletia.pro.privacy.PermissionGate.end("location") }) { Text("Later") }
                }
            },
            title = { Text("Use your location for weather?", fontWeight = FontWeight.Bold) },
            text = { Text("Norletia can show ads-free weather for where you are. Your location is coarsened to about 2–5 km on this device and is never shared or used for ads.") }
        )
    }

    // Hand the URL handler and the current-conditions line to the place UI.
    SideEffect {
        // SideEffect runs after every successful composition, so PlaceUi always holds the latest
        // handler and weather line.
        PlaceUi.onOpenUrl = onOpenUrl
        // Null when there is no result or no current data. For example, tempC 21.6 with observedAt
        // ending "T14:30" gives "… 22°C · description · local time 14:30", since %.0f rounds and
        // substringAfter keeps only the text after T.
        PlaceUi.weatherLine = result?.now?.let { w ->
            "${Weather.emoji(w.code)} ${"%.0f".format(w.tempC)}°C · ${w.description} · local time ${w.observedAt.substringAfter('T')}"
        }
    }

    // The load effect exists only while weather is on. Turning weather off removes it and cancels
    // any load in flight, while the last result stays in state.
    if (NextGen.weatherEnabled) {
        // Any key change cancels the running load and starts a new one: the stored place, a manual
        // refresh, or a new GPS place.
        LaunchedEffect(NextGen.weatherPlace, reloadTick, placeKey) {
            loading = true
            result = try {
                // force is true once reloadTick has been bumped, and because the tick never goes
                // back to zero, every later load in this composition is forced too, including ones
                // caused by a place change.
                WeatherRepo.load(ctx.applicationContext, NextGen.weatherPlace, force = reloadTick > 0)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a key change or leaving composition still stops
                // the coroutine; the Throwable catch below would otherwise swallow it.
                throw e
            } catch (_: Throwable) { null }   // a failed load shows no weather
            loading = false
        }
    }

    // Clock row, then the active weather alerts
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // The clock takes the row's full width through weight(1f) when shown. With the clock off,
        // the row is empty.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            if (NextGen.showClock) Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                HomeClock(onColor, mutedColor, hasImage)
            }
            // The weather line is shown through PlaceUi (set in the SideEffect above), not here.
            @Suppress("UNUSED_VARIABLE") val once = result?.now
        }
        // Up to two active alerts, one full-width row each; tapping a row opens its details.
        result?.alerts?.take(2)?.forEach { a ->
            val col = Color(WeatherAlerts.severityColor(a.severity))
            // clip comes before background so the severity colour gets rounded corners. The
            // padding after clickable makes the whole padded row the touch target.
            Row(
                modifier = Modifier
                    .padding(top = 4.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(col.copy(alpha = 0.88f))
                    .clickable { openAlert = a }
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // The warning glyph is white, like the text, so it reads on every severity colour.
                Text("⚠", color = Color.White, fontSize = 13.sp)
                Spacer(Modifier.width(6.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(a.headline, color = Color.White, fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    // Severity, issuing authority (if any) and when it expires.
                    val tags = listOfNotNull(a.severity,
                        a.authority.takeIf { it.isNotBlank() },
                        if (a.expires > 0) "until ${alertTime(a.expires)}" else null)
                    // With severity "Severe", a blank authority and expires 0, only "Severe"
                    // remains, because listOfNotNull drops the two nulls.
                    Text(tags.joinToString(" · "), color = Color.White.copy(alpha = 0.9f),
                        fontSize = 9.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        // With five alerts, two rows are drawn and this shows "+3 more alerts". Tapping it opens
        // the details dialog, which lists every alert. The condition is false when result is null,
        // so result!! only runs with a result present.
        if ((result?.alerts?.size ?: 0) > 2) Text("+${result!!.alerts.size - 2} more alerts",
            color = mutedColor, fontSize = 10.sp, modifier = Modifier.clickable { detailsOpen = true })
    }

    // The setup dialog closes itself through onDismiss, including after a successful search or a
    // permission grant.
    if (setupOpen) WeatherSetupDialog(onDismiss = { setupOpen = false })
    // Each action closes the details dialog before opening its target. Refresh bumps reloadTick,
    // which restarts the load effect with force on.
    if (detailsOpen) result?.let { r ->
        WeatherDetailsDialog(
            result = r,
            onDismiss = { detailsOpen = false },
            onChange = { detailsOpen = false; setupOpen = true },
            onRefresh = { detailsOpen = false; reloadTick++ },   // refetch
            onAlert = { a -> detailsOpen = false; openAlert = a })
    }
    // Opening the link clears openAlert first, so the alert dialog closes as the URL handler runs.
    openAlert?.let { AlertDetailsDialog(it, onDismiss = { openAlert = null }, onOpenUrl = { openAlert = null; onOpenUrl(it) }) }
}

/**
 * Short date and time in the device's default locale and time zone, used for alert expiry and the
 * fetch time.
 */
private fun alertTime(ms: Long): String =
    DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(ms))
// Currently draws nothing; the colors are accepted but not used.
@Composable
fun HomeWeather(onColor: Color, mutedColor: Color) {
}

/**
 * Details of the current weather for the chosen place, with the daily range,
 * the data credit and any official alerts. Shows nothing without current data.
 */
@Composable
private fun WeatherDetailsDialog(
    result: WeatherRepo.Result, onDismiss: () -> Unit,
    onChange: () -> Unit, onRefresh: () -> Unit, onAlert: (WeatherAlerts.Alert) -> Unit,
) {
    // With no current conditions, the dialog is not drawn at all.
    val now = result.now ?: return
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        dismissButton = {
            Row {
                TextButton(onClick = onRefresh) { Text("Refresh") }
                TextButton(onClick = onChange) { Text("Change location") }
            }
        },
        title = { Text("${Weather.emoji(now.code)} ${now.place}") },
        text = {
            Column {
                // The temperature shows one decimal here, while the other readings and the PlaceUi
                // line round to whole degrees.
                Text("${"%.1f".format(now.tempC)}°C · ${now.description}", fontSize = 16.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(6.dp))
                now.feelsLikeC?.let { Text("Feels like: ${"%.0f".format(it)}°C", fontSize = 13.sp) }
                now.humidity?.let { Text("Humidity: $it%", fontSize = 13.sp) }
                Text("Wind: ${"%.0f".format(now.windKmh)} km/h", fontSize = 13.sp)
                // The daily range appears only when both ends are present, never just one.
                if (now.highC != null && now.lowC != null)
                    Text("Today: high ${"%.0f".format(now.highC)}° / low ${"%.0f".format(now.lowC)}°", fontSize = 13.sp)
                // observedAt is the place's own local time string with T swapped for a space.
                // fetchedAt is epoch millis shown in the device's time zone through alertTime.
                Text(
                    "Observed ${now.observedAt.replace('T', ' ')} (local time at the place) · fetched " +
                        alertTime(now.fetchedAt),
                    color = Color(0xFF666666), fontSize = 11.sp,
                )
                Text("Data: Open-Meteo.com (CC BY 4.0)", color = Color(0xFF666666), fontSize = 11.sp)
                Spacer(Modifier.height(8.dp))
                // Three cases: no alert source for this place, a source with nothing active (named
                // in the text), or one clickable line per alert.
                when {
                    result.alertsSource == null ->
                        Text("Official alerts: no keyless official alert feed for this country yet, so none are shown.",
                            color = Color(0xFF666666), fontSize = 11.sp)
                    result.alerts.isEmpty() ->
                        Text("Official alerts: none active for this area (${result.alertsSource}).",
                            color = Color(0xFF666666), fontSize = 11.sp)
                    else -> result.alerts.forEach { alert ->
                        Text(
                            "⚠ ${alert.headline}",
                            color = Color(WeatherAlerts.severityColor(alert.severity)),
                            fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                            // At most two lines, ellipsised; a click opens the full alert.
                            maxLines = 2, overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.clickable { onAlert(alert) }.padding(vertical = 2.dp),
                        )
                    }
                }
            }
        },
    )
}

// Shows a weather alert with its confirm and link buttons and its details.
@Composable
private fun AlertDetailsDialog(
    a: WeatherAlerts.Alert,
    onDismiss: () -> Unit,
    onOpenUrl: (String) -> Unit
) {
    // Shows one alert in full, coloured by severity, inside a scroll area capped at 420 dp, with
    // an optional button to open its source link.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("OK", fontWeight = FontWeight.Bold) }
        },
        dismissButton = {
            if (a.link.startsWith("http")) {
                // The button appears only when the link starts with "http". remember keyed on the
                // handler and the alert keeps the same click lambda across recompositions.
                TextButton(onClick = remember(onOpenUrl, a) { { onOpenUrl(a.link) } }) {
                    Text("Open source", fontWeight = FontWeight.Bold)
                }
            }
        },
        title = {
            Text(
                a.event.ifBlank { "Official alert" }.let { if (it.isBlank()) "Official alert" else it },
                color = Color(WeatherAlerts.severityColor(a.severity))
            )
        },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())
            ) {
                Text(a.headline, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(6.dp))
                Text("Severity: ${a.severity}", fontSize = 12.sp)
                if (a.authority.isNotBlank()) Text("Issued by: ${a.authority}", fontSize = 12.sp)
                if (a.areaDesc.isNotBlank()) Text("Area: ${a.areaDesc}", fontSize = 12.sp)
                // An expires value of 0 or less is treated as no expiry, matching the alert rows
                // on the home screen.
                if (a.expires > 0) Text("Expires: ${alertTime(a.expires)}", fontSize = 12.sp)
                Text("Source: ${a.source}", fontSize = 12.sp)
                if (a.description.isNotBlank()) {
                    Spacer(Modifier.height(6.dp))
                    Text(a.description, fontSize = 12.sp)
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    "Shown exactly as published by the official source. Follow local authorities' instructions.",
                    fontSize = 10.sp, color = Color(0xFF666666)
                )
            }
        }
    )
}

/**
 * Offers two ways to set a weather place: GPS through a permission request, or a typed city
 * geocoded on the IO dispatcher. A successful choice stores the place through
 * NextGen.updateWeather and closes the dialog.
 */
@Composable
fun WeatherSetupDialog(onDismiss: () -> Unit) {
    var city by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // A grant switches to GPS, starts following and closes the dialog. A denial keeps the dialog
    // open with a hint to type a city.
    val locPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) {
            NextGen.updateWeather(true, "gps")
            LiveLocation.start(ctx)
            onDismiss()
        } else msg = "Location permission denied — type your city instead."
    }
    AlertDialog(onDismissRequest = onDismiss, confirmButton = {
        TextButton(enabled = !busy && city.isNotBlank(), onClick = {
            scope.launch {
                busy = true; msg = null
                // Geocoding runs off the main thread, and runCatching turns any exception into
                // null, so a network failure and an unknown city both show "City not found".
                val pl = withContext(Dispatchers.IO) { runCatching { Weather.geocode(city.trim()) }.getOrNull() }
                busy = false
                // The encoded place is the same string that ClockPlace and WeatherRepo decode
                // later.
                if (pl != null) { NextGen.updateWeather(true, pl.encode()); msg = null; onDismiss() }
                else msg = "City not found — try another name."
            }
        }) { Text(if (busy) "Searching…" else "Get weather") }
    }, dismissButton = { TextButton(onClick = onDismiss) { Text("Skip") } },
    title = { Text("Enable live weather & alerts?") },
    text = {
        Column {
            Text("Optional. Weather comes from Open-Meteo (free, no account). Official alerts come from NDMA SACHET (India), the US National Weather Service or MeteoAlarm (Europe) where available. To find your area NxT PrO uses your APPROXIMATE location (about 1 km), or a city you type. It is sent only to these services, never elsewhere. With location on, the place, weather and alerts update as you move — only while NxT PrO is open.", fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
            // This button only starts the permission request; what follows depends on the locPerm
            // callback above.
            TextButton(onClick = { locPerm.launch(Manifest.permission.ACCESS_COARSE_LOCATION) }) { Text("Use my current location") }
            OutlinedTextField(value = city, onValueChange = { city = it }, label = { Text("…or type your city (e.g. Kochi)") }, singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onAny = { }),
                modifier = Modifier.fillMaxWidth())
            msg?.let { Text(it, fontSize = 12.sp, color = Color(0xFFC62828)) }
            // Shown only while weather is on. The click handler is built from onDismiss by
            // ClearWeatherAction.
            if (NextGen.weatherEnabled) TextButton(onClick = ClearWeatherAction(onDismiss)) { Text("Turn weather off") }
        }
    })
}

/**
 * The user's quick actions in their saved order, minus hidden ones, in a frosted row that scrolls
 * horizontally, followed by an Edit tile.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun QuickActionsRow(onColor: Color) {
    // Driven by the user's saved order/hidden prefs.
    val allowed = QuickAction.ordered(NextGen.quickOrder, NextGen.quickHidden)
    val rowShape = RoundedCornerShape(18.dp)
    Row(
        Modifier.fillMaxWidth()
            .glossSurface(rowShape, GlossTone.Frost, elevation = 4.dp)
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 8.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A tap goes through NextGen.dispatch, and while that is null a tap does nothing. A
        // long-press on any tile opens the quick-actions editor through OpenQuickActionsFromRow.
        allowed.forEach { qa ->
            Column(
                Modifier.width(62.dp)
                    .clip(RoundedCornerShape(12.dp))
                    // Tap dispatches the action; long-press has its own handler.
                    .combinedClickable(
                        onClick = { NextGen.dispatch?.invoke(qa) },
                        onLongClick = OpenQuickActionsFromRow,
                    )
                    .padding(vertical = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                QuickActionIcon(qa, size = 40)
                Spacer(Modifier.height(4.dp))
                Text(qa.label, color = onColor, fontSize = 10.sp, maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Center)
            }
        }
        // Trailing Edit tile.
        Column(
            Modifier.width(52.dp)
                .clickable(onClick = OpenQuickActionsFromCard)
                .padding(vertical = 4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            // The Edit tile opens through OpenQuickActionsFromCard, a different handler from the
            // tiles' long-press.
            MenuIconTile(Icons.Default.Edit, "Edit", 40, styleKey = "home:EDIT")
            Spacer(Modifier.height(4.dp))
            Text("Edit", color = onColor, fontSize = 10.sp)
        }
    }
}

/**
 * Writes the string into the given state, which recomposes any reader.
 */
private fun weatherSetupDialogLambda77(state: MutableState<String>, s: String) {
    state.value = s

}

/**
 * Same assignment as the helper above, for a second text state.
 */
private fun weatherSetupDialogLambda83(state: MutableState<String>, s: String) {
    state.value = s

}

/**
 * Returns the state's current place. When called during composition, the read subscribes the
 * caller to changes.
 */
private fun clockGpsPlace(state: State<Weather.Place?>): Weather.Place? {
    return state.value

}

/**
 * Returns the state's current string.
 */
private fun clockPlaceLambda22(state: State<String>): String {
    return state.value
}

/**
 * Sets or clears the alert held in the state; null clears it.
 */
private fun setOpenWeatherAlert(state: MutableState<WeatherAlerts.Alert?>, it: WeatherAlerts.Alert?) {
    state.value = it

}

/**
 * Stores a weather result, or null, in the state.
 */
private fun setWeatherResult(state: MutableState<WeatherRepo.Result?>, it: WeatherRepo.Result?) {
    state.value = it

}

/**
 * Returns the current value of the state holding the live place.
 */
private fun homeCompletePlace(state: State<Weather.Place?>): Weather.Place? {
    return state.value

}
