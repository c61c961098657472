/*
 * Shows a Compose screen for starting a screen mirror to a PC over USB cable or Wi-Fi.
 * MirrorEasyScreen keeps the chosen way locally, refreshes a status snapshot once a second, and in
 * play mode also refreshes a pending Wi-Fi PIN. MirrorEasy.state turns the way, the snapshot and
 * the PC name into the labels shown on the start button and the status card. User actions go back
 * out only through the callbacks, and WayCard draws each of the two selectable way cards.
 */
package com.norletia.pro.mirroreasy

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norletia.pro.aviando.AviAndo
import com.norletia.pro.mirror.ScreenCast
import com.norletia.pro.mirror.WifiLink

import kotlinx.coroutines.delay

/**
 * The poll triple is read as running flag, PC status text and session-active flag, in that order.
 * Because of remember, initial is read only on first composition, so later changes to it do not
 * move the selection.
 */
@Composable
fun MirrorEasyScreen(
    initial: MirrorEasy.Way,
    onWay: (MirrorEasy.Way) -> Unit,
    onStart: (MirrorEasy.Way) -> Unit,
    onAdvanced: () -> Unit,
    onClose: () -> Unit,
    // Live values come from the existing singletons.
    poll: () -> Triple<Boolean, String, Boolean> = { Triple(ScreenCast.running, AviAndo.pcStatus, AviAndo.sessionActive) },
    pcName: () -> String = { AviAndo.pcName },
    // Play mode: no way cards and no Advanced link; shows the Wi-Fi PIN instead.
    play: Boolean = false,
) {
    // Remembered across recomposition.
    var way by remember { mutableStateOf(initial) }
    // Seeded with one synchronous poll so the first frame shows real status instead of waiting a
    // second for the loop.
    var snap by remember { mutableStateOf(poll()) }
    // Filled by the loop below only in play mode, while WifiLink wants "mirror", has a pending
    // request and is not yet verified; any throw while reading these resets it to empty. The
    // effect is keyed on Unit, so the loop keeps the play and poll values it captured when it
    // started.
    var pin by remember { mutableStateOf("") }
    // Poll the status and the pending Wi-Fi mirror PIN once a second.
    LaunchedEffect(Unit) { while (true) { snap = poll(); pin = try { if (play && WifiLink.want == "mirror" && WifiLink.pending() && !WifiLink.verified) WifiLink.otp else "" } catch (_: Throwable) { "" }; delay(1_000) } }
    // Recomputed on each recomposition. Assigning an equal Triple to snap does not trigger
    // recomposition, so pcName() is re-read only when snap, pin or way actually changes.
    val st = MirrorEasy.state(way, snap.first, snap.second, snap.third, pcName())

    androidx.compose.foundation.layout.Column(
        modifier = Modifier.fillMaxSize().background(Color(0xFF0E1320)).verticalScroll(rememberScrollState()).padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Top bar: title + close button.
        androidx.compose.foundation.layout.Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The weight of 1 lets the title take the leftover width, which pushes Close to the
            // right edge.
            androidx.compose.material3.Text(text = "Mirror to PC", modifier = Modifier.weight(1f), color = Color.White, fontSize = 24.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold)
            androidx.compose.material3.TextButton(onClick = onClose, modifier = Modifier.testTag("me_close")) { Text("Close") }
        }

        // The way choice is hidden in play mode.
        if (!play) {
            Text(text = "1. Choose how to connect", modifier = Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 8.dp), color = Color(0xFFB8C0CC), fontSize = 14.sp)
        }
        if (!play) {
        // Two way cards
        androidx.compose.foundation.layout.Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // The local way is set before onWay is called, so the card highlights even if the
            // caller does nothing with the callback.
            WayCard(title = "USB cable", sub = "Most stable", selected = way == MirrorEasy.Way.USB, modifier = Modifier.weight(1f).testTag("me_usb")) { way = MirrorEasy.Way.USB; onWay(way) }
            WayCard(title = "Wi-Fi", sub = "No cable", selected = way == MirrorEasy.Way.WIFI, modifier = Modifier.weight(1f).testTag("me_wifi")) { way = MirrorEasy.Way.WIFI; onWay(way) }
        }
        }

        // Play mode: one instruction line and the PIN in large digits.
        if (play) {
            Text(text = "Same Wi-Fi, or the PC on this phone's hotspot. On the PC open NxT PrO › Menu › Mirror, type the PIN below and press OK.", modifier = Modifier.fillMaxWidth().padding(top = 12.dp), color = Color(0xFFB8C0CC), fontSize = 14.sp)
        }
        // The PIN row exists only while pin is non-empty, that is, during a pending, unverified
        // mirror request.
        if (play && pin.isNotEmpty()) {
            Text(text = pin, modifier = Modifier.fillMaxWidth().padding(top = 16.dp).testTag("me_pin"), color = Color(0xFF78AAFF), fontSize = 52.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold, letterSpacing = 10.sp, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
        }
        // Start (big)
        Text(text = if (play) "" else "2. Start", modifier = Modifier.fillMaxWidth().padding(top = 20.dp, bottom = 12.dp), color = Color(0xFFB8C0CC), fontSize = 14.sp)
        // The same onStart(way) is sent whether the button reads Start or Stop; only the label and
        // colour (green when live, blue otherwise) tell them apart. In play mode the cards are
        // hidden, so way is always initial.
        Box(
            modifier = Modifier.size(168.dp).clip(CircleShape).background(Color(if (st.live) 0xFF1E9E5A else 0xFF2F6FED)).clickable { onStart(way) }.testTag("me_start"),
            contentAlignment = Alignment.Center,
        ) {
            // In play mode the label is "Stop" when live and "Start" otherwise. Outside play mode
            // the text comes from st.startLabel.
            Text(text = if (play && st.live) "Stop" else if (play) "Start" else st.startLabel, color = Color.White, fontSize = 22.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
        }

        // Status
        androidx.compose.material3.Surface(modifier = Modifier.fillMaxWidth().padding(top = 20.dp).testTag("me_status"), shape = RoundedCornerShape(16.dp), color = Color(0xFF182033), border = BorderStroke(1.dp, Color(if (st.live) 0xFF1E9E5A else 0xFF2A3550))) {
            Column(modifier = Modifier.padding(16.dp), horizontalAlignment = Alignment.Start) {
                // A filled dot and green text mark a live session; otherwise a hollow dot and
                // white text are shown.
                Text(text = (if (st.live) "● " else "○ ") + st.title, color = if (st.live) Color(0xFF6EE7A0) else Color.White, fontSize = 17.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold)
                Text(text = st.detail, modifier = Modifier.padding(top = 6.dp), color = Color(0xFFB8C0CC), fontSize = 13.sp)
                // This depends on the selected way, not on play mode. In play mode the note shows
                // only when initial was WIFI.
                if (way == MirrorEasy.Way.WIFI) Text(text = if (play) "Before sharing starts NxT PrO tells you what is shared and Android asks your permission. Apps that block screen capture (banking, DRM video) stay black." else "Code: shown here after fingerprint / PIN / pattern / password. Type it on the PC. Older PC (1.x) with a PIN or QR: Advanced.", modifier = Modifier.padding(top = 8.dp), color = Color(0xFF8C96A6), fontSize = 12.sp)
            }
        }

        // Advanced link, hidden in play mode.
        if (!play) {
        androidx.compose.material3.TextButton(onClick = onAdvanced, modifier = Modifier.padding(top = 12.dp).testTag("me_advanced")) { Text("Advanced — manual IP, PIN, QR, or older PC") }
        }
    }
}

/**
 * The caller's modifier (weight and test tag) comes first, with the fixed height and click
 * handling appended after it. Being selected raises the border from 1 to 2 dp and switches to
 * lighter fill and border colours.
 */
@Composable
private fun WayCard(title: String, sub: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    androidx.compose.material3.Surface(
        modifier = modifier.height(92.dp).clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = Color(if (selected) 0xFF223259 else 0xFF182033),
        border = androidx.compose.foundation.BorderStroke(if (selected) 2.dp else 1.dp, Color(if (selected) 0xFF6E9BFF else 0xFF2A3550)),
    ) {
        // Centres the title and subtitle vertically inside the 92 dp card height.
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
            Text(text = title, color = Color.White, fontSize = 18.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold)
            Text(text = sub, color = Color(0xFFB8C0CC), fontSize = 12.sp)
        }
    }
}
