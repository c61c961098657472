package com.norletia.pro.nextgen

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.collectAsState
import kotlinx.coroutines.delay

// ── Clock date line, drawn with FloatingText and refreshed once a minute.
@Composable
private fun ClockDate(color: Color, white: Boolean, glowTint: Color) {
    val now = remember { mutableStateOf(System.currentTimeMillis()) }
    // minute-waiter: wakes just after each minute boundary instead of every second
    LaunchedEffect(Unit) {
        while (true) {
            now.value = System.currentTimeMillis()
            // Sleeps until 50 ms past the next minute boundary, so each wake lands in the new
            // minute. At 59 000 ms into a minute the delay is 60 050 − 59 000 = 1 050 ms. The
            // delay always falls between 50 and 60 050 ms.
            delay(60_050 - (now.value % 60_000))
        }
    }
    val txt = ClockFormat.date(now.value, NextGen.showDayName)
    val style = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 2.sp)
    FloatingText(txt, color, white, glowTint, style)
}

// ── Live clock place (tap to toggle GPS, long-press for details).
// When the live city changes, the details sheet refreshes in place.
@SuppressLint("MissingPermission")
@Composable
private fun ClockPlace(mutedColor: Color) {
    val gps by LiveLocation.place.collectAsState()
    val liveAddr by LiveLocation.status.collectAsState()
    val place = if (NextGen.weatherEnabled) {
        // Before a GPS place is known, the live status text is shown instead.
        if (NextGen.weatherPlace == "gps") gps?.name ?: liveAddr
        else Weather.Place.decode(NextGen.weatherPlace)?.name
    } else null
    var showView by remember { mutableStateOf(false) }
    // Keyed on both the GPS place and the saved setting, so an open details sheet gets a fresh
    // seed when the live city changes.
    val seed = remember(gps, NextGen.weatherPlace) {
        (if (NextGen.weatherPlace == "gps") gps else Weather.Place.decode(NextGen.weatherPlace))
            ?.let { com.norletia.pro.place.PlaceSeed(it.name, it.lat, it.lon, it.district, it.state, it.countryCode) }
    }
    val ctx = LocalContext.current
    LaunchedEffect(Unit) { LiveLocation.loadSwitch(ctx) }
    // A granted permission does the same switch-on as the toggle's own path.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> if (granted) { NextGen.updateWeather(true, "gps"); LiveLocation.setUserOff(ctx, false) } }
    // Turns off only when location is on, set to "gps" and has a place. Every other state turns it
    // on.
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
                    // Opening the settings screen can fail, and that must not stop the switch-on
                    // below. NEW_TASK is added because ctx may not be an Activity.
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
    // Long-press only opens the sheet when there is a seed.
    if (showView && seed != null) com.norletia.pro.place.PlaceDetailsSheet(
        seed, com.norletia.pro.place.PlaceUi.lang, com.norletia.pro.place.PlaceUi.weatherLine,
        { showView = false }, {}
    )
}
