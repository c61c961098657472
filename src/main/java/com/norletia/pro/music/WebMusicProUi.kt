/*
 * Draws the floating Music Pro pill and its drop-down control card for the web tab, built from the
 * state flows of WebMusicPro, MusicEngine and WebAudioFx. Each composable collects those flows, so
 * any change to them recomposes the UI. User actions are sent straight back to those singletons.
 * The caller owns whether the panel is open: the pill only reports the wanted state through
 * onPanel, and the panel asks to be hidden through onClose. The WebAudio-only effect row also
 * polls visualizer levels on a timer while it is shown.
 */
package com.norletia.pro.music

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * The Music Pro pill and control panel, driven by [WebMusicPro.ui].
 */
@Composable
fun WebMusicProChip(activeTabId: String, modifier: Modifier = Modifier, panelOpen: Boolean = false, onPanel: (Boolean) -> Unit = {}) {
    // collectAsState subscribes to the flow, so a change to ui or session recomposes the pill and
    // can make it appear or vanish.
    val ui by WebMusicPro.ui.collectAsState()
    val session by WebMusicPro.session.collectAsState()
    // The tab counts as active only when Music Pro is running and its tabId equals the tab being
    // shown. A running session on another tab leaves active false here.
    val active = ui.active && ui.tabId == activeTabId
    // Show while this tab is active or the session is on.
    if (!active && !session) return
    // Read during composition so the click lambdas below can pass a Context into WebMusicPro.
    val ctx = LocalContext.current

    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
        // Floating pill: tap → enter Music Pro; ⋯ → control panel; OFF → stop.
        Row(
            Modifier
                .clip(RoundedCornerShape(50))
                .background(Color(0xE60B1220))
                .padding(horizontal = 4.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The main body of the pill. A tap first reports the panel as closed, then enters
            // Music Pro, so the panel is never left open over the full screen.
            Row(
                Modifier
                    .clip(RoundedCornerShape(50))
                    .clickable { onPanel(false); WebMusicPro.enterPro(ctx) }
                    .padding(start = 8.dp, top = 4.dp, end = 4.dp, bottom = 4.dp)
                    .testTag("mpro_chip"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("♫", color = Color(0xFF22D3EE), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(6.dp))
                // The ellipsis label appears only while this tab's session is still resolving. In
                // every other case the pill reads "Music Pro ON".
                Text(
                    if (active && ui.resolving) "Music Pro…" else "Music Pro ON",
                    color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                )
                // The global marker depends on active, so a session that belongs to another tab
                // never shows it.
                if (active && ui.mode == WebMusicPro.Mode.GLOBAL) {
                    Spacer(Modifier.width(4.dp))
                    Text("· global", color = Color(0xFFFFB300), fontSize = 11.sp)
                }
            }
            // OFF closes the panel, ends the session, then stops playback. It is shown even when
            // this tab is not active, so a running session can be switched off from anywhere.
            Text(
                "OFF",
                Modifier
                    .clip(RoundedCornerShape(50))
                    .clickable { onPanel(false); WebMusicPro.sessionOff(); WebMusicPro.stop(ctx) }
                    .padding(horizontal = 8.dp, vertical = 4.dp)
                    .testTag("mpro_off"),
                color = Color(0xFFFF8A80), fontSize = 11.sp, fontWeight = FontWeight.Bold,
            )
            // The panel toggle appears only on the active tab, because the panel draws nothing for
            // any other tab.
            if (active) {
                Text(
                    "⋯",
                    Modifier
                        .clip(RoundedCornerShape(50))
                        .clickable { onPanel(!panelOpen) }
                        .padding(horizontal = 8.dp, vertical = 4.dp)
                        .testTag("mpro_more"),
                    color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Builds the control card for the active tab. When the tab is not active, the column stays empty,
 * so the caller can keep the panel composed without showing stale controls.
 */
@Composable
fun WebMusicProPanel(activeTabId: String, onClose: () -> Unit) {
    val ui by WebMusicPro.ui.collectAsState()
    val active = ui.active && ui.tabId == activeTabId
    val ctx = LocalContext.current
    // MusicEngine state feeds the preset selection and the knob positions, so edits made elsewhere
    // show up here.
    val st by MusicEngine.state.collectAsState()

    Column(Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
        // Control card.
        if (active) {
            Card(
                colors = CardDefaults.cardColors(containerColor = Color(0xF20B1220)),
                modifier = Modifier
                    .padding(bottom = 6.dp)
                    .widthIn(max = 340.dp),
            ) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // Falls back to the host when the page title is blank, so the header is never
                    // empty.
                    Text(
                        ui.title.ifBlank { ui.host },
                        color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                    // A null mode means no stream has been picked yet. In STREAM mode the drift is
                    // shown as its absolute value, so a driftMs of -42 reads "42 ms".
                    val note = when (ui.mode) {
                        null -> "Finding the audio stream…"
                        WebMusicPro.Mode.STREAM -> "Sound through Music Pro (in sync with the video, ${kotlin.math.abs(ui.driftMs)} ms)"
                        WebMusicPro.Mode.GLOBAL -> ui.note
                        // The suffix names the limiter: "lookahead limiter" when fxWorklet is
                        // true, plain "limiter" otherwise.
                        WebMusicPro.Mode.WEBAUDIO -> ui.note + if (WebMusicPro.fxWorklet) " · lookahead limiter" else " · limiter"
                    }
                    Text(note, color = Color(0xFFB0BEC5), fontSize = 11.sp)
                    Spacer(Modifier.height(8.dp))

                    // Presets + a couple quick knobs, writing to the shared MusicEngine.
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        for (p in MusicPro.PRESETS) {
                            // A chip counts as selected only when the EQ is on and its stored name
                            // matches. Turning the EQ off deselects every preset.
                            FilterChip(
                                selected = st.pro.eqOn && st.pro.eqName == p.name,
                                onClick = {
                                    MusicEngine.setEq10(ctx, true, p.gainsDb, p.name)
                                },
                                label = { Text(p.name, fontSize = 11.sp) },
                            )
                        }
                    }
                    val k = st.dj.knobs
                    // Each knob copies the current MusicEngine.state value at the moment of the
                    // change, not the k snapshot. This keeps other knob values that changed since
                    // the last composition from being overwritten.
                    KnobSlider("Bass", k.bass) { v -> MusicEngine.setKnobs(ctx, MusicEngine.state.value.dj.knobs.copy(bass = v)) }
                    KnobSlider("Treble", k.treble) { v -> MusicEngine.setKnobs(ctx, MusicEngine.state.value.dj.knobs.copy(treble = v)) }
                    KnobSlider("Vocal", k.vocal) { v -> MusicEngine.setKnobs(ctx, MusicEngine.state.value.dj.knobs.copy(vocal = v)) }

                    // The extra effects apply only to the WebAudio path, so in the other modes
                    // they stay hidden.
                    if (ui.mode == WebMusicPro.Mode.WEBAUDIO) {
                        WebFxControls()
                    }

                    // Always-on toggle (per host).
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Switch(
                            checked = ui.always,
                            onCheckedChange = { v ->
                                WebMusicPro.setAlways(ctx, "https://${ui.host}/", v)
                                if (v && ui.mode != null && !ui.active) WebMusicPro.enterPro(ctx)
                                else if (!v && ui.active) { WebMusicPro.sessionOff(); WebMusicPro.stop(ctx) }
                            },
                        )
                        Spacer(Modifier.width(8.dp))
                        Text("Always use on ${ui.host}", color = Color.White, fontSize = 12.sp)
                    }

                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The panel is closed before Music Pro opens, matching the pill's own tap.
                        Button(onClick = { onClose(); WebMusicPro.enterPro(ctx) }) { Text("Open Music Pro") }
                        if (ui.mode == WebMusicPro.Mode.GLOBAL) {
                            OutlinedButton(
                                onClick = { WebMusicPro.retry(ctx); onClose() },
                                modifier = Modifier.testTag("mpro_retry"),
                            ) { Text("Retry") }
                        }
                        // Stop halts playback but, unlike OFF, does not call sessionOff.
                        OutlinedButton(onClick = { onClose(); WebMusicPro.stop(ctx) }) { Text("Stop") }
                    }
                }
            }
        }
    }
}

/** A labelled 0..10 slider for the quick panel. */
@Composable
private fun KnobSlider(name: String, v: Int, onChange: (Int) -> Unit) {
    // The slider has 9 steps over 0..10, which gives 11 stops. The float it reports therefore sits
    // on whole numbers, and toInt turns it into the Int knob value.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(name, Modifier.width(48.dp), color = Color.White, fontSize = 11.sp)
        Slider(
            value = v.toFloat(), onValueChange = { onChange(it.toInt()) },
            valueRange = 0f..10f, steps = 9, modifier = Modifier.weight(1f).height(28.dp),
        )
    }
}

/** Extra effects shown in WebAudio mode. */
@Composable
fun WebFxControls() {
    // The effect toggles and sliders show these extras. Each toggle reads extras.value at click
    // time to choose the opposite state.
    val x by WebAudioFx.extras.collectAsState()
    val ctx = LocalContext.current
    val st by MusicEngine.state.collectAsState()
    // Poll the visualizer levels.
    val viz = remember { mutableStateOf(emptyList<Int>()) }
    // The loop runs for as long as these controls stay composed. It copies fxViz about every 120
    // ms and is cancelled at delay when they leave composition.
    LaunchedEffect(Unit) {
        while (true) { viz.value = WebMusicPro.fxViz; delay(120) }
    }
    if (viz.value.isNotEmpty()) {
        Row(Modifier.fillMaxWidth().height(28.dp), verticalAlignment = Alignment.Bottom) {
            for (v in viz.value) {
                // Each bar is v/10 + 2 dp high. A level of 50 gives 7 dp and a level of 0 still
                // gives a 2 dp stub.
                Box(
                    Modifier
                        .weight(1f)
                        .padding(horizontal = 1.dp)
                        .height((v / 10 + 2).dp)
                        .background(Color(0xFF7C4DFF)),
                )
            }
        }
    }

    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        FilterChip(selected = x.spatial8d, onClick = { WebAudioFx.setSpatial8d(!WebAudioFx.extras.value.spatial8d) },
            label = { Text("8D", fontSize = 11.sp) })
        FilterChip(selected = x.karaoke, onClick = { WebAudioFx.setKaraoke(!WebAudioFx.extras.value.karaoke) },
            label = { Text("Karaoke", fontSize = 11.sp) })
        FilterChip(selected = x.night, onClick = { WebAudioFx.setNight(!WebAudioFx.extras.value.night) },
            label = { Text("Night", fontSize = 11.sp) })
        FilterChip(selected = x.autoEq, onClick = { WebAudioFx.setAutoEq(!WebAudioFx.extras.value.autoEq) },
            label = { Text("Auto EQ", fontSize = 11.sp) })
        // Crossfade toggles between off (0 seconds) and a fixed 3 seconds. Any positive value
        // counts as on.
        FilterChip(selected = x.crossfadeSec > 0, onClick = { WebAudioFx.setCrossfade(if (WebAudioFx.extras.value.crossfadeSec > 0) 0f else 3f) },
            label = { Text("Crossfade", fontSize = 11.sp) })
        // The label follows the loop state. A negative loopA means no point is set ("A-B"). Once A
        // is set, it asks for B. A positive loopB marks the loop as set and selects the chip.
        FilterChip(selected = x.loopB > 0.0, onClick = { WebAudioFx.cycleLoop() },
            label = { Text(when {
                x.loopB > 0.0 -> "A-B ✓"
                x.loopA >= 0.0 -> "Set B"
                else -> "A-B"
            }, fontSize = 11.sp) })
        // Per-output-device tuning profile.
        val device = remember { WebAudioFx.outputDevice(ctx) }
        // The save chip is hidden when no device name is returned.
        if (device.isNotBlank()) {
            // Saves the EQ gains and boost read at the last recomposition, under the current
            // device's name.
            AssistChip(
                onClick = {
                    WebAudioFx.saveProfile(
                        ctx,
                        device,
                        st.pro.gains,
                        x.boostDb,
                    )
                },
                label = { Text("Save for $device", fontSize = 11.sp) },
            )
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Sub", Modifier.width(48.dp), color = Color.White, fontSize = 11.sp)
        // The Sub slider passes its raw float straight to WebAudioFx. With 9 steps over 0..10 it
        // snaps to whole numbers.
        Slider(value = x.subHarmonic.toFloat(), onValueChange = { WebAudioFx.setSubHarmonic(it) },
            valueRange = 0f..10f, steps = 9, modifier = Modifier.weight(1f).height(28.dp))
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Boost +${x.boostDb}", Modifier.width(64.dp), color = Color.White, fontSize = 11.sp)
        // The boost range 0..24 with 23 steps gives 25 stops, one per whole dB.
        Slider(value = x.boostDb.toFloat(), onValueChange = { WebAudioFx.setBoostDb(it) },
            valueRange = 0f..24f, steps = 23, modifier = Modifier.weight(1f).height(28.dp))
    }
}

// Button and chip labels of the panel, shared through ComposableSingletonsWebMusicProUiKt.
internal val MusicProOpenButtonLabel: @Composable RowScope.() -> Unit = { Text("Open Music Pro") }
/**
 * These labels repeat the panel's texts. Button labels take a RowScope receiver, which matches a
 * Button content slot. Chip labels take no receiver, which matches a FilterChip label.
 */
internal val MusicProRetryButtonLabel: @Composable RowScope.() -> Unit = { Text("Retry") }
internal val MusicProStopButtonLabel: @Composable RowScope.() -> Unit = { Text("Stop") }
internal val WebFx8dChipLabel: @Composable () -> Unit = { Text("8D", fontSize = 11.sp) }
internal val WebFxKaraokeChipLabel: @Composable () -> Unit = { Text("Karaoke", fontSize = 11.sp) }
