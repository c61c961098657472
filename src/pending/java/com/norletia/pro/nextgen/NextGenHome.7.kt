package com.norletia.pro.nextgen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.ui.overlay.AlertDialog
import kotlin.text.isBlank
import kotlin.text.startsWith

// Shows a weather alert with its confirm and link buttons and its details.
@Composable
private fun AlertDetailsDialog(
    a: WeatherAlerts.Alert,
    onDismiss: () -> Unit,
    onOpenUrl: (String) -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("OK", fontWeight = FontWeight.Bold) }
        },
        dismissButton = {
            if (a.link.startsWith("http")) {
                // The button appears only when the link starts with "http", which also matches
                // "https". The click lambda is remembered against onOpenUrl and the alert, so it
                // is rebuilt only when either one changes.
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
                // Headline, severity and source rows always show, even when blank. Authority, area
                // and description appear only when non-blank.
                Text(a.headline, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(6.dp))
                Text("Severity: ${a.severity}", fontSize = 12.sp)
                if (a.authority.isNotBlank()) Text("Issued by: ${a.authority}", fontSize = 12.sp)
                if (a.areaDesc.isNotBlank()) Text("Area: ${a.areaDesc}", fontSize = 12.sp)
                // An expiry of zero or less counts as unset and hides the row.
                if (a.expires > 0) Text("Expires: ${alertTime(a.expires)}", fontSize = 12.sp)
                Text("Source: ${a.source}", fontSize = 12.sp)
                if (a.description.isNotBlank()) {
                    Spacer(Modifier.height(6.dp))
                    Text(a.description, fontSize = 12.sp)
                }
                Spacer(Modifier.height(6.dp))
                // This footer shows on every alert, whatever its source.
                Text(
                    "Shown exactly as published by the official source. Follow local authorities' instructions.",
                    fontSize = 10.sp, color = Color(0xFF666666)
                )
            }
        }
    )
}
