package com.norletia.pro.nextgen

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.ui.overlay.AlertDialog
import kotlinx.coroutines.launch

/**
 * Offers two ways to turn on weather: grant location permission, or look up a typed city.
 */
@Composable
fun WeatherSetupDialog(onDismiss: () -> Unit) {
    var city by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Null hides the error line; any text shows in red under the input.
    var msg by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // On grant, weather switches to GPS mode and live location starts before closing. On denial
    // the dialog stays open and points to the city field.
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
                // Setting busy disables the button during the lookup, so repeated taps cannot
                // start parallel searches. Clearing msg drops the previous error.
                busy = true; msg = null
                // Blank input never gets here because the button needs city.isNotBlank().
                val pl = Geocoder.search(city.trim())
                // Reset before branching so the button works again after a failed search.
                busy = false
                // A null result keeps the dialog open with an error instead of dismissing.
                if (pl != null) { NextGen.updateWeather(true, pl.lat, pl.lon, pl.name); msg = null; onDismiss() }
                else msg = "City not found — try another name."
            }
        }) { Text(if (busy) "Searching…" else "Get weather") }
    }, dismissButton = { TextButton(onClick = onDismiss) { Text("Skip") } },
    title = { Text("Enable live weather & alerts?") },
    text = {
        Column {
            Text("Optional. Weather comes from Open-Meteo (free, no account). Official alerts come from NDMA SACHET (India), the US National Weather Service or MeteoAlarm (Europe) where available. To find your area NxT PrO uses your APPROXIMATE location (about 1 km), or a city you type. It is sent only to these services, never elsewhere. With location on, the place, weather and alerts update as you move — only while NxT PrO is open.", fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
            TextButton(onClick = { locPerm.launch(Manifest.permission.ACCESS_FINE_LOCATION) }) { Text("Use my current location") }
            OutlinedTextField(value = city, onValueChange = { city = it }, label = { Text("…or type your city (e.g. Kochi)") }, singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onAny = { }),
                modifier = Modifier.fillMaxWidth())
            msg?.let { Text(it, fontSize = 12.sp, color = Color(0xFFC62828)) }
            if (NextGen.weatherEnabled) TextButton(onClick = { onDismiss() }) { Text("Turn weather off") }
        }
    })
}
