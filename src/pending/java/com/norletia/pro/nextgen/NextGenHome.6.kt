package com.norletia.pro.nextgen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.ui.overlay.AlertDialog

/**
 * Details of the current weather for the chosen place, with the daily range,
 * the data credit and any official alerts. Shows nothing without current data.
 */
@Composable
private fun WeatherDetailsDialog(
    result: WeatherRepo.Result, onDismiss: () -> Unit,
    onChange: () -> Unit, onRefresh: () -> Unit, onAlert: (WeatherAlerts.Alert) -> Unit,
) {
    // Without current data the function returns before drawing, so no dialog appears at all.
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
                // The current temperature keeps one decimal (21.46 shows as "21.5"); the other
                // figures are rounded to whole degrees.
                Text("${"%.1f".format(now.tempC)}°C · ${now.description}", fontSize = 16.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(6.dp))
                now.feelsLikeC?.let { Text("Feels like: ${"%.0f".format(it)}°C", fontSize = 13.sp) }
                now.humidity?.let { Text("Humidity: $it%", fontSize = 13.sp) }
                Text("Wind: ${"%.0f".format(now.windKmh)} km/h", fontSize = 13.sp)
                // The daily range line appears only when both high and low are present.
                if (now.highC != null && now.lowC != null)
                    Text("Today: high ${"%.0f".format(now.highC)}° / low ${"%.0f".format(now.lowC)}°", fontSize = 13.sp)
                // The 'T' between date and time in the observed time is shown as a space; that
                // time is local to the place, while the fetch time is formatted by alertTime.
                Text(
                    "Observed ${now.observedAt.replace('T', ' ')} (local time at the place) · fetched " +
                        alertTime(now.fetchedAt),
                    color = Color(0xFF666666), fontSize = 11.sp,
                )
                // CC BY 4.0 requires this attribution wherever the data is shown.
                Text("Data: Open-Meteo.com (CC BY 4.0)", color = Color(0xFF666666), fontSize = 11.sp)
                Spacer(Modifier.height(8.dp))
                when {
                    // The null check must come before the empty check: a missing feed and a feed
                    // with no active alerts are worded differently, and a null source would
                    // otherwise read as "none active".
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
