/*
 * Compose UI for routing through Tor: a full-screen bootstrap view that renders a caller-supplied
 * Tor.Status, an invisible host that starts Tor while the active profile uses it, a toolbar dot
 * that follows the shared Tor.status flow, and a dialog offering to open an onion URL. The
 * bootstrap screen draws whatever snapshot it is given, while the dot collects the shared status
 * itself. Close, new-identity and open actions are callbacks supplied by the caller; only TorHost
 * calls into Tor directly, via Tor.start.
 */
package com.norletia.pro.tor

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.ui.overlay.AlertDialog
import java.net.URI

@Composable
internal fun TorBootstrapScreen(status: Tor.Status, onNewIdentity: () -> Unit, onClose: () -> Unit) {
  Box(
    modifier = Modifier
      .fillMaxSize()
      .background(Color(0xFF1B0F2E))
      .testTag("tor_bootstrap"),
    contentAlignment = Alignment.Center
  ) {
    Column(
      horizontalAlignment = Alignment.CenterHorizontally,
      modifier = Modifier.padding(28.dp)
    ) {
      Text(
        text = "${status.progress}% · ${status.summary}",
        color = Color.White,
        fontSize = 13.sp,
        modifier = Modifier.testTag("tor_summary")
      )
      // The label above shows progress as a percent, so dividing by 100f maps it to the
      // indicator's 0–1 range; for example, 45 becomes 0.45.
      LinearProgressIndicator(
        progress = { status.progress / 100f },
        modifier = Modifier
          .fillMaxWidth()
          .height(8.dp)
          .testTag("tor_progress")
      )
      Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
        OutlinedButton(
          onClick = onClose,
          modifier = Modifier.testTag("tor_close")
        ) { Text("Close") }
        // Enabled only while status.running is true, so a new identity cannot be requested before
        // Tor is running.
        Button(
          onClick = onNewIdentity,
          enabled = status.running,
          modifier = Modifier.testTag("tor_newnym")
        ) {
          Text("Change Identity")
        }
      }
    }
  }
}

/**
 * Invisible host that starts Tor once while the active profile routes through it.
 */
@Composable
internal fun TorHost(
  activeIsTor: Boolean,
  @Suppress("UNUSED_PARAMETER") onNewIdentity: () -> Unit = {},
  @Suppress("UNUSED_PARAMETER") onClose: () -> Unit = {}
) {
  // Returning before LaunchedEffect takes the effect out of composition whenever activeIsTor is
  // false; if it later turns true, the effect enters again and calls Tor.start once more.
  if (!activeIsTor) return
  val ctx = LocalContext.current
  // Keyed on Unit, so Tor.start runs once each time this call enters composition rather than on
  // every recomposition, using the context captured at that point.
  LaunchedEffect(Unit) { Tor.start(ctx) }
}

/** ARGB value of the status dot: green = ready, red = errored, amber otherwise. */
fun dotColor(s: Tor.Status): Long =
  if (s.ready) 0xFF22C55E else if (s.error != null) 0xFFEF4444 else 0xFFF59E0B

/**
 * Status dot for the toolbar, colored by [dotColor]. Tap requests a new identity.
 */
@Composable
internal fun TorDot(onNewIdentity: () -> Unit) {
  // Collecting the shared flow recomposes the dot on each status change, updating both its color
  // and its content description.
  val status by Tor.status.collectAsState()
  // Modifier order draws an 11dp purple ring, then a 2dp inset and a 7dp status-colored center;
  // the click, tag and semantics follow the padding, so they apply to that inner area.
  Box(
    modifier = Modifier
      .size(11.dp)
      .background(Color(0xFF6D28D9), CircleShape)
      .padding(2.dp)
      .background(Color(dotColor(status)), CircleShape)
      .androidxClick(onNewIdentity)
      .testTag("tor_dot")
      .semantics { contentDescription = "Tor: ${status.summary}" }
  )
}

/** Appends a click handler to this modifier. */
private fun Modifier.androidxClick(f: () -> Unit): Modifier = this.then(Modifier.clickable(onClick = f))

/**
 * Offers to open an onion URL through Tor.
 */
@Composable
internal fun OnionOfferDialog(url: String, onOpen: () -> Unit, onDismiss: () -> Unit) {
  AlertDialog(
    onDismissRequest = onDismiss,
    modifier = Modifier.testTag("onion_offer"),
    title = { Text("Open in Tor") },
    text = {
      Text(
        "Onion sites only work through Tor.\n${(runCatching { URI(url).host }.getOrNull() ?: url).take(80)}",
        fontSize = 13.sp
      )
    },
    confirmButton = {
      TextButton(onClick = onOpen, modifier = Modifier.testTag("onion_open")) { Text("Open Tor tab") }
    },
    dismissButton = {
      TextButton(onClick = onDismiss, modifier = Modifier.testTag("onion_cancel")) { Text("Cancel") }
    }
  )
}
