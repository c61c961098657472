package com.norletia.pro.nextgen

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.place.PlaceUi
import com.norletia.pro.ui.overlay.AlertDialog
import com.norletia.pro.ui.theme.NorletiaColors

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
    val placeKey = if (NextGen.weatherPlace == "gps") completePlace?.encode() else null

    // Start/stop live GPS follow whenever the weather settings change.
    LaunchedEffect(NextGen.weatherEnabled, NextGen.weatherPlace) {
        if (LiveLocation.wanted()) LiveLocation.start(ctx) else LiveLocation.stop()
    }

    // One-time prompt to allow location access, shown only when PermissionGate grants the
    // startup slot for "location".
    val permPrefs = remember { ctx.getSharedPreferences("norletia_perm", Context.MODE_PRIVATE) }
    // Computed once per composition. The && short-circuits, so PermissionGate.claimStartup runs
    // only when the user has not been asked yet and GPS weather is not already permitted. Every
    // way out of the dialog sets loc_asked and ends the "location" gate.
    var askLocation by remember {
        mutableStateOf(
            !permPrefs.getBoolean("loc_asked", false) &&
                !(NextGen.weatherPlace == "gps" && LiveLocation.hasPermission(ctx)) &&
                com.norletia.pro.privacy.PermissionGate.claimStartup("location")
        )
    }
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
    if (askLocation) {
        AlertDialog(
            onDismissRequest = { askLocation = false; permPrefs.edit().putBoolean("loc_asked", true).apply(); com.norletia.pro.privacy.PermissionGate.end("location") },
            confirmButton = {
                TextButton(onClick = {
                    permPrefs.edit().putBoolean("loc_asked", true).apply()
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // Only API 33 and up asks for the permission here. Below that, GPS weather
                        // is switched on without a prompt.
                        locLauncher.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
                    } else {
                        // The launcher callback never runs on this path, so the gate is ended here
                        // instead.
                        com.norletia.pro.privacy.PermissionGate.end("location")
                        NextGen.updateWeather(enabled = true, place = "gps"); LiveLocation.start(ctx)
                    }
                    askLocation = false
                }) { Text("Allow") }
            },
            dismissButton = {
                Row(verticalAlignment = Alignment.Top) {
                    TextButton(onClick = { permPrefs.edit().putBoolean("loc_asked", true).apply(); askLocation = false; setupOpen = true; com.norletia.pro.privacy.PermissionGate.end("location") }) { Text("Search a Place") }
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
        // handler and line.
        PlaceUi.onOpenUrl = onOpenUrl
        // Null when there is no result, which clears the line. For example, 21.6 °C prints as
        // "22", and an observedAt ending in "T14:30" shows "14:30". Without a 'T', the whole
        // string is kept.
        PlaceUi.weatherLine = result?.now?.let { w ->
            "${Weather.emoji(w.code)} ${"%.0f".format(w.tempC)}°C · ${w.description} · local time ${w.observedAt.substringAfter('T')}"
        }
    }

    // Turning weather off removes this effect and cancels any load in flight. The last result
    // stays in state.
    if (NextGen.weatherEnabled) {
        // A key change cancels the running load and starts a new one. placeKey is null unless the
        // place is "gps", so GPS fixes never refetch a fixed place.
        LaunchedEffect(NextGen.weatherPlace, reloadTick, placeKey) {
            loading = true
            result = try {
                // The first load after entering composition passes force = false. Once the user
                // has asked for a reload, reloadTick stays above zero, so every later load in this
                // composition is forced, including loads caused by a place change.
                WeatherRepo.load(ctx.applicationContext, NextGen.weatherPlace, force = reloadTick > 0)
            } catch (_: Throwable) { null }   // a failed load shows no weather
            loading = false
        }
    }

    // Clock row, then the active weather alerts
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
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
            Row(
                modifier = Modifier
                    .padding(top = 4.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(col.copy(alpha = 0.88f))
                    .clickable { openAlert = a }
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text("⚠", color = Color.White, fontSize = 13.sp)
                Spacer(Modifier.width(6.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(a.headline, color = Color.White, fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    // Severity, issuing authority (if any) and when it expires.
                    val tags = listOfNotNull(a.severity,
                        a.authority.takeIf { it.isNotBlank() },
                        if (a.expires > 0) "until ${alertTime(a.expires)}" else null)
                    Text(tags.joinToString(" · "), color = Color.White.copy(alpha = 0.9f),
                        fontSize = 9.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        // Five alerts give two rows plus "+3 more alerts". Tapping it opens the details dialog.
        if ((result?.alerts?.size ?: 0) > 2) Text("+${result!!.alerts.size - 2} more alerts",
            color = mutedColor, fontSize = 10.sp, modifier = Modifier.clickable { detailsOpen = true })
    }

    if (setupOpen) WeatherSetupDialog(onDismiss = { setupOpen = false })
    // detailsOpen stays true while result is null, but nothing is drawn.
    if (detailsOpen) result?.let { r ->
        WeatherDetailsDialog(
            result = r,
            onClose = { detailsOpen = false },
            onSetup = { detailsOpen = false; setupOpen = true },
            onReload = { detailsOpen = false; reloadTick++ },   // refetch
            onAlert = { a -> detailsOpen = false; openAlert = a })
    }
    // The alert dialog closes before the URL is passed on.
    openAlert?.let { AlertDetailsDialog(it, onClose = { openAlert = null }, onOpenUrl = { openAlert = null; onOpenUrl(it) }) }
}
