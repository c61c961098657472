package com.norletia.pro.ui.sheets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.data.model.BrowserTab
import com.norletia.pro.net.SecureDns
import com.norletia.pro.nextgen.FriendlyErrors
import com.norletia.pro.nextgen.NetworkMonitor
import com.norletia.pro.ui.glass.Icon
import com.norletia.pro.ui.overlay.AlertDialog
import com.norletia.pro.ui.theme.Glass
import com.norletia.pro.ui.theme.DarkInk

private val Ink = Color(0xFF1B1F2A)
private val InkMuted = Color(0xFF4A5060)
private val Accent = Color(0xFF0B6BCB)

/** Recovery UI for a tab whose page failed to load or has an SSL error. */
@Composable
fun TabRecoveryOverlay(state: BrowserUiState, vm: BrowserViewModel, modifier: Modifier = Modifier) {
    // Nothing is drawn when no tab matches activeTabId, or when the active tab has no errorKind.
    val tab = state.tabs.firstOrNull { it.id == state.activeTabId } ?: return
    val kind = tab.errorKind ?: return
    DarkInk {
        Box(
            modifier.fillMaxSize().background(Color.Transparent),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                Modifier.padding(28.dp).widthIn(max = 420.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Only the exact kind "ssl" gets the certificate wording, lock icon and red tint.
                // Any other non-null kind is treated as a load failure.
                Icon(
                    if (kind == "ssl") Icons.Filled.Lock else Icons.Filled.CloudOff,
                    null,
                    tint = if (kind == "ssl") Color(0xFFC62828) else InkMuted,
                    modifier = Modifier.size(48.dp),
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    if (kind == "ssl") "Connection is not secure" else "Page could not be loaded",
                    color = Ink, fontSize = 20.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(6.dp))
                // The friendly explanation is shown for load failures only. It reads the online
                // state as Compose state, so the text recomposes when connectivity changes while
                // the overlay is visible.
                if (kind != "ssl") {
                    Text(
                        FriendlyErrors.forPage(tab.errorMessage, NetworkMonitor.online.collectAsState().value),
                        color = Ink, fontSize = 14.sp, textAlign = TextAlign.Center,
                    )
                }
                // A null errorMessage becomes an empty string. The URL line is left out when the
                // URL is blank and is cut to 120 characters, so a 300-character URL shows only its
                // first 120.
                Text(
                    (tab.errorMessage ?: "") + if (tab.url.isNotBlank()) "\n" + tab.url.take(120) else "",
                    color = InkMuted, fontSize = 13.sp, textAlign = TextAlign.Center,
                )
                if (kind == "ssl") {
                    Text(
                        "NxT PrO blocked this page because its security certificate is invalid.",
                        color = InkMuted, fontSize = 12.sp, textAlign = TextAlign.Center,
                        modifier = Modifier.padding(top = 6.dp),
                    )
                    // The DNS tip is offered only while Secure DNS is off, since turning it on is
                    // the advice.
                    if (SecureDns.mode == SecureDns.Mode.OFF) {
                        Text(
                            "Tip: some networks block sites with DNS. Turn on Secure DNS (Menu → DNS) and retry.",
                            color = InkMuted, fontSize = 12.sp, textAlign = TextAlign.Center,
                            modifier = Modifier.padding(top = 4.dp),
                        )
                    }
                }
                Spacer(Modifier.height(18.dp))
                // Proceed Anyway is shown for every error kind, not only certificate errors.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Button(onClick = { vm.reloadTab() }) { Text("Reload") }
                    OutlinedButton(onClick = { vm.proceedAnyway() }) { Text("Proceed Anyway") }
                }
                Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    OutlinedButton(onClick = { vm.goBack() }) { Text("Go Back") }
                    OutlinedButton(onClick = { vm.closeTab() }) { Text("Close Tab") }
                }
                if (kind == "ssl") {
                    // This flag is remembered inside the "ssl" branch. If the kind leaves "ssl",
                    // the state is dropped, and the dialog starts closed when an SSL error appears
                    // again.
                    var showDialog by remember { mutableStateOf(false) }
                    TextButton(onClick = { showDialog = true }, Modifier.padding(top = 8.dp)) { Text("Why is this blocked?", color = Accent) }
                    if (showDialog) {
                        // Confirming closes the dialog before calling proceedAnyway. Dismissing or
                        // cancelling only closes it.
                        AlertDialog(
                            onDismissRequest = { showDialog = false },
                            title = { Text("Invalid security certificate") },
                            text = { Text("The security certificate presented by this website is invalid or could not be verified. NxT PrO has blocked this page to protect you.\n\nOnly proceed if you trust this site and understand the risks.") },
                            confirmButton = { TextButton(onClick = { showDialog = false; vm.proceedAnyway() }) { Text("Proceed", color = MaterialTheme.colorScheme.error) } },
                            dismissButton = { TextButton(onClick = { showDialog = false }) { Text("Cancel") } },
                            containerColor = Glass.container,
                        )
                    }
                }
            }
        }
    }
}
