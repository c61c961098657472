/*
 * Renders the music player's full-screen now-playing view and its Pro settings surfaces in
 * Compose, all reading from a MusicEngine.State passed in by the caller. Controls hold almost no
 * state of their own: each action calls a MusicEngine setter (seek, speed, EQ gains, theme,
 * layout, boost), and what is shown comes from the state handed back in. NowPlaying polls the
 * engine for position and duration, picks a background from the Pro theme or the artwork, and
 * opens a sleep dialog or EQ sheet from local flags. Eq10Panel edits per-band gains, while
 * ProSheet gathers theme, layout, surround and volume-boost controls and holds back the first
 * boost above 100 % until the user confirms it.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.norletia.pro.music

import android.annotation.SuppressLint
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.ui.composed
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.ui.glass.Icon
import com.norletia.pro.ui.overlay.AlertDialog
import com.norletia.pro.ui.theme.ActiveTrendingTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.norletia.pro.ui.overlay.ModalBottomSheet
import com.norletia.pro.ui.theme.NorletiaLogo
import kotlin.math.roundToInt

/**
 * Full-screen player for state.current; onFav receives the track uri, and onPro, onDj and onClose
 * are wired to chips, the close arrow and back handling.
 */
@SuppressLint("AutoboxingStateCreation")
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun NowPlaying(state: MusicEngine.State, favs: Set<String>, onFav: (String) -> Unit, onPro: () -> Unit = {}, onDj: () -> Unit = {}, onClose: () -> Unit) {
    val t = ActiveTrendingTheme.palette
    val ctx = LocalContext.current
    // Returning before any remember call means no local flags, poller or back handler exist while
    // nothing is current; they start fresh once a track appears.
    val current = state.current ?: return
    // Poll playback position and duration every 250 ms
    var pos by remember { mutableStateOf(0L) }
    // dur stays 0 until the first poll, which the seek bar below treats as an unknown length.
    var dur by remember { mutableStateOf(0L) }
    // Keyed on the track uri, so the loop is cancelled and restarted on every track change and
    // stops when NowPlaying leaves composition; each run reads once at once, before its first
    // delay.
    LaunchedEffect(current.uri) {
        while (true) { pos = MusicEngine.position(); dur = MusicEngine.duration(); delay(250) }
    }
    // Slider fraction in 0..1 held only while the user drags; null means the bar follows the
    // polled position.
    var dragging by remember { mutableStateOf<Float?>(null) }
    // These flags live only in this composition, so the lyrics view, EQ sheet and sleep dialog
    // start closed each time NowPlaying re-enters it.
    var showLyrics by remember { mutableStateOf(false) }
    var showEq by remember { mutableStateOf(false) }
    var showSleep by remember { mutableStateOf(false) }
    // Back closes the lyrics first, then the player
    BackHandler { if (showLyrics) showLyrics = false else onClose() }
    // pro is the theme looked up from the stored index; when it is null, the accent and background
    // fall back below.
    val pro = MusicPro.theme(state.pro.theme)
    val layout = state.pro.layout
    // Background tones derived from the current artwork
    val art = rememberArt(current, 600)
    // produceState restarts whenever art changes and computes the two tones on
    // Dispatchers.Default; the value stays null while art is null or the tones are still being
    // computed.
    val artTones = produceState<Pair<Int, Int>?>(null, art) {
        value = art?.let { withContext(Dispatchers.Default) { ArtLoader.tones(it) } }
    }.value
    // Accent falls back to a fixed amber when no Pro theme applies; it colours the seek track and
    // the MINIMAL layout icon.
    val accentColor = Color(pro?.accent ?: 0xFFFFC857L)
    // Background priority: a Pro theme's top and bottom colours, then the two artwork tones, then
    // the palette's deep colour fading 55 % toward black.
    val drawBg = when {
        pro != null -> Brush.verticalGradient(listOf(Color(pro.top), Color(pro.bottom)))
        artTones != null -> Brush.verticalGradient(listOf(Color(artTones.first), Color(artTones.second)))
        else -> Brush.verticalGradient(listOf(t.deep, lerp(t.deep, Color.Black, 0.55f)))
    }
    Box(Modifier.fillMaxSize().background(drawBg)) {
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(horizontal = 20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onClose) { Icon(Icons.Default.KeyboardArrowDown, "Close", tint = Color.White) }
                Text("Now playing", Modifier.weight(1f), color = Color.White, fontWeight = FontWeight.SemiBold, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
                // Heart is filled and pink only when the uri is in favs; the tap just reports the
                // uri, so toggling is left to onFav.
                IconButton(onClick = { onFav(current.uri) }) { Icon(if (current.uri in favs) Icons.Default.Favorite else Icons.Default.FavoriteBorder, "Favourite", tint = if (current.uri in favs) Color(0xFFFF6B81) else Color.White) }
            }
            // Center stage: lyrics or the artwork for the chosen layout
            if (showLyrics) LyricsView(current, pos, Modifier.weight(1f).fillMaxWidth())
            else Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                // Any layout value not matched below draws nothing in the centre area.
                when (layout) {
                    // BoxWithConstraints hands Artwork the measured square width, so the image
                    // follows the 0.86 fraction; COMPACT below does the same at 0.52 with smaller
                    // corners.
                    MusicPro.Layout.CLASSIC -> Box(Modifier.fillMaxWidth(0.86f).aspectRatio(1f).border(1.dp, Color(0x55FFFFFF), RoundedCornerShape(28.dp))) { BoxWithConstraints { Artwork(current, maxWidth, 28.dp, 900) } }
                    MusicPro.Layout.COMPACT -> Box(Modifier.fillMaxWidth(0.52f).aspectRatio(1f).border(1.dp, Color(0x55FFFFFF), RoundedCornerShape(18.dp))) { BoxWithConstraints { Artwork(current, maxWidth, 18.dp, 600) } }
                    MusicPro.Layout.VINYL -> {
                        val spin = rememberInfiniteTransition(label = "vinyl")
                        // One full turn every 12 s at constant speed, repeating forever.
                        val deg by spin.animateFloat(0f, 360f, infiniteRepeatable(tween(12000, easing = LinearEasing)), label = "deg")
                        Box(Modifier.fillMaxWidth(0.82f).aspectRatio(1f).clip(CircleShape)
                            .background(Color(0xFF111111)).border(6.dp, Color(0xFF222222), CircleShape)
                            .graphicsLayer { rotationZ = if (state.playing) deg else 0f }, contentAlignment = Alignment.Center) {
                            // Label area is 62 % of the disc, and a corner radius of half its
                            // width makes the artwork round.
                            Box(Modifier.fillMaxSize(0.62f).clip(CircleShape)) { BoxWithConstraints { Artwork(current, maxWidth, maxWidth / 2, 700) } }
                            // Small dark dot drawn over the centre of the label.
                            Box(Modifier.size(14.dp).clip(CircleShape).background(Color(0xFF0A0A0A)))
                        }
                    }
                    // MINIMAL shows no artwork, only a large accent-tinted icon.
                    MusicPro.Layout.MINIMAL -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(Icons.Default.GraphicEq, null, Modifier.size(96.dp), tint = accentColor)
                    }
                    else -> {}
                }
            }
            // ── Transport & progress ──
            Text(current.title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                textAlign = androidx.compose.ui.text.style.TextAlign.Center, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis, maxLines = 2)
            // The album is appended after " · " only when it is not blank, so artist "A" with
            // album "" shows just "A".
            Text(current.artist + if (current.album.isBlank()) "" else " · ${current.album}", color = Color(0xFFE3E8F0), fontSize = 14.sp, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis, maxLines = 1)
            // Engine error text, shown under the titles only while state.error is non-null.
            state.error?.let { Text(it, color = Color(0xFFFFB4AB), fontSize = 12.sp) }

            // Seek bar
            val frac = dragging ?: if (dur > 0) pos.toFloat() / dur else 0f
            // While dragging, the thumb shows the drag fraction; otherwise it shows pos/dur, e.g.
            // 30 000 of 120 000 ms gives 0.25, and 0 when dur is 0. The seek is sent only when the
            // drag ends: releasing at 0.5 of 120 000 ms seeks to 60 000, then dragging is cleared
            // so polling takes over again.
            Slider(
                value = frac,
                onValueChange = { dragging = it },
                onValueChangeFinished = { dragging?.let { d -> MusicEngine.seekTo((d * dur).toLong()) }; dragging = null },
                colors = SliderDefaults.colors(thumbColor = Color.White, activeTrackColor = accentColor, inactiveTrackColor = Color(0x55FFFFFF)),
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
            Row(Modifier.fillMaxWidth()) {
                // During a drag the left label shows fraction times dur, so the time preview
                // tracks the thumb before any seek is sent.
                Text(fmt(if (dragging != null) (dragging!! * dur).toLong() else pos), Modifier.weight(1f), color = Color(0xFFE3E8F0), fontSize = 12.sp)
                Text(fmt(dur), color = Color(0xFFE3E8F0), fontSize = 12.sp)
            }

            // Main transport row
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
                // Sends the inverse of state.shuffle; the tint comes from the state, not from the
                // tap itself.
                IconButton(onClick = { MusicEngine.setShuffle(!state.shuffle) }) { Icon(Icons.Default.Shuffle, "Shuffle", tint = if (state.shuffle) t.bright else Color.White) }
                IconButton(onClick = { MusicEngine.prev() }) { Icon(Icons.Default.SkipPrevious, "Previous", tint = Color.White) }
                // Play button needs the context for toggle, shows a spinner instead of the icon
                // while buffering, and carries the np_play test tag.
                Box(Modifier.size(76.dp).shadow(10.dp, CircleShape).clip(CircleShape)
                    .background(Brush.verticalGradient(listOf(Color(0xFF3CCB5A), Color(0xFF14923A))))
                    .border(1.dp, Color(0x55FFFFFF), CircleShape)
                    .clickable { MusicEngine.toggle(ctx) }.testTag("np_play"), contentAlignment = Alignment.Center) {
                    if (state.buffering) CircularProgressIndicator(Modifier.size(28.dp), color = Color.White, strokeWidth = 2.dp)
                    else Icon(if (state.playing) Icons.Default.Pause else Icons.Default.PlayArrow, "Play/pause", tint = Color.White, modifier = Modifier.size(40.dp))
                }
                IconButton(onClick = { MusicEngine.next() }) { Icon(Icons.Default.SkipNext, "Next", tint = Color.White) }
                // repeat 0 shows the plain white icon, 1 shows RepeatOne, and any other non-zero
                // value shows the plain icon tinted; cycleRepeat chooses the next mode.
                IconButton(onClick = { MusicEngine.cycleRepeat() }) {
                    Icon(if (state.repeat == 1) Icons.Default.RepeatOne else Icons.Default.Repeat, "Repeat", tint = if (state.repeat != 0) t.bright else Color.White)
                }
            }

            // Secondary row: lyrics, speed, sleep timer, EQ, DJ and Pro Studio chips
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(bottom = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally), verticalAlignment = Alignment.Top) {
                // Lyrics replace the artwork area and get the polled pos, so they follow playback
                // at the same 250 ms pace.
                androidx.compose.material3.AssistChip(onClick = { showLyrics = !showLyrics },
                    label = { Text("Lyrics", color = Color.White) }, leadingIcon = { Icon(Icons.Default.Subtitles, null, tint = Color.White) },
                    border = androidx.compose.foundation.BorderStroke(1.dp, Color(0xB3FFFFFF)))
                // Finds the first preset at or above the current speed (0.01 tolerance) and moves
                // one past it, wrapping. For 1.0 the match is index 1, so 1.25 comes next; 2.0
                // wraps to 0.75; an unlisted 3.0 matches nothing, -1 is coerced to 0, so 1.0 comes
                // next; 1.1 matches 1.25 and jumps to 1.5.
                androidx.compose.material3.AssistChip(onClick = {
                    // Step to the next playback speed, wrapping around
                    val speeds = listOf(0.75f, 1f, 1.25f, 1.5f, 2f)
                    val i = (speeds.indexOfFirst { it >= state.speed - 0.01f }.coerceAtLeast(0) + 1) % speeds.size
                    MusicEngine.setSpeed(speeds[i])
                }, label = { Text(speedLabel(state.speed) + "×", color = Color.White) }, border = androidx.compose.foundation.BorderStroke(1.dp, Color(0xB3FFFFFF)))
                // Remaining minutes are rounded up: 90 s left gives 1 + 1 = 2 ("Sleep 2m") and 30
                // s gives 1. Once the deadline has passed, the value is clamped to at least 1.
                // sleepAtMs of 0 or less shows plain "Sleep".
                androidx.compose.material3.AssistChip(onClick = { showSleep = true },
                    label = { Text(if (state.sleepAtMs > 0) "Sleep ${((state.sleepAtMs - System.currentTimeMillis()) / 60000 + 1).coerceAtLeast(1)}m" else "Sleep", color = Color.White) },
                    leadingIcon = { Icon(Icons.Default.Bedtime, null, tint = Color.White) },
                    border = androidx.compose.foundation.BorderStroke(1.dp, Color(0xB3FFFFFF)))
                androidx.compose.material3.AssistChip(onClick = { showEq = true },
                    label = { Text("EQ", color = Color.White) }, leadingIcon = { Icon(Icons.Default.Equalizer, null, tint = Color.White) },
                    border = androidx.compose.foundation.BorderStroke(1.dp, Color(0xB3FFFFFF)))
                // DJ and Pro Studio just call the caller's callbacks, whose defaults do nothing.
                androidx.compose.material3.AssistChip(onClick = onDj,
                    label = { Text("DJ", color = Color(0xFFFFC997)) }, leadingIcon = { Icon(Icons.Default.Album, null, tint = Color(0xFFFFC997)) },
                    border = androidx.compose.foundation.BorderStroke(1.dp, Color(0xB3FFFFFF)))
                androidx.compose.material3.AssistChip(onClick = onPro,
                    label = { Text("Pro Studio", color = Color(0xFFFFC997)) }, leadingIcon = { Icon(Icons.Default.Tune, null, tint = Color(0xFFFFC997)) },
                    border = androidx.compose.foundation.BorderStroke(1.dp, Color(0xB3FFFFFF)))
            }
        }
    }

    // Sleep timer presets
    if (showSleep) AlertDialog(
        onDismissRequest = { showSleep = false },
        confirmButton = { TextButton(onClick = { showSleep = false }) { Text("Done") } },
        title = { Text("Sleep timer") },
        text = {
            Column(horizontalAlignment = Alignment.Start) {
                // Tapping a preset starts the timer for that many minutes and closes the dialog;
                // Done closes without changing anything.
                listOf(5, 15, 30, 45, 60, 90).forEach { m ->
                    androidx.compose.material3.Text("$m minutes", modifier = Modifier.fillMaxWidth().clickable { MusicEngine.setSleepTimer(m); showSleep = false }.padding(12.dp))
                }
            }
        })

    // The EQ sheet gets the same state snapshot; dismissing it only clears the local flag.
    if (showEq) EqSheet(state, onDismiss = { showEq = false })

}


/**
 * Emits its rows straight into the caller's layout with no container of its own. Every change
 * sends a full gain list and a name to setEq10, so the switch, presets and sliders all write one
 * shared curve.
 */
@Composable
internal fun Eq10Panel(state: MusicEngine.State) {
    val ctx = LocalContext.current
    val pro = state.pro
    // The engine's text for "eq10"; when non-empty it is shown in red and, once capabilities are
    // probed, the switch is disabled.
    val block = MusicEngine.unsupportedMessage("eq10")

    Row(verticalAlignment = Alignment.CenterVertically) {
        // The title suffix prefers DynamicsProcessing over device bands when both are reported;
        // with neither, the plain title is shown.
        Text(
            "10-band advanced EQ" +
                when {
                    state.caps.dynamics -> " · DynamicsProcessing"
                    state.caps.equalizer -> " · device bands"
                    else -> ""
                },
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            color = InkDark,
            modifier = Modifier.weight(1f)
        )
        // Passes the current gains and name so toggling keeps the curve. Before probing finishes
        // the switch stays enabled even if a message exists.
        Switch(
            checked = pro.eqOn,
            onCheckedChange = { MusicEngine.setEq10(ctx, it, pro.gains, pro.eqName) },
            enabled = block.isEmpty() || !state.caps.probed
        )
    }
    if (block.isNotEmpty()) Text(block, fontSize = 12.sp, color = Color(0xFFC62828))

    // Exclusive presets.
    Text("Exclusive presets", fontSize = 12.sp, color = Color(0xFF4F5D6E), modifier = Modifier.padding(top = 4.dp))
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScrollCompat()
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        // A chip is selected only while the EQ is on and its name matches; tapping turns the EQ on
        // with that preset's gains and name.
        MusicPro.PRESETS.forEach { p ->
            FilterChip(
                selected = pro.eqOn && pro.eqName == p.name,
                onClick = { MusicEngine.setEq10(ctx, true, p.gainsDb, p.name) },
                label = { Text(p.name) }
            )
        }
    }

    // One slider per band.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(170.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // One column per entry in BANDS_HZ, so the band count follows that list, not pro.gains.
        MusicPro.BANDS_HZ.forEachIndexed { i, hz ->
            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                // Bands with no stored gain display 0.
                val g = pro.gains.getOrElse(i) { 0f }
                // Whole-number label truncated toward zero: 3.5 shows "+3", -2.5 shows "-2", 0
                // shows "0".
                Text(
                    (if (g > 0) "+" else "") + g.toInt(),
                    fontSize = 9.sp,
                    color = InkDark
                )
                // The slider is laid out 140 dp wide by requiredWidth, ignoring the narrow column,
                // then rotated −90° so it reads as a vertical fader with +12 dB at the top.
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    // Moves snap to 0.5 dB: 3.26 × 2 = 6.52 rounds to 7, giving 3.5. Any drag also
                    // turns the EQ on and renames the curve "Custom", so no preset chip stays
                    // selected.
                    Slider(
                        value = g,
                        onValueChange = { v ->
                            val next = pro.gains.toMutableList()
                            next[i] = (Math.round(v * 2) / 2f) // 0.5 dB steps
                            MusicEngine.setEq10(ctx, true, next, "Custom")
                        },
                        modifier = Modifier
                            .graphicsLayer { rotationZ = -90f }
                            .requiredWidth(140.dp),
                        valueRange = -12f..12f
                    )
                }
                // Frequencies of 1000 and above are divided by 1000 and suffixed "k"; lower ones
                // are shown as-is.
                Text(
                    if (hz >= 1000) "${hz / 1000}k" else "$hz",
                    fontSize = 9.sp,
                    color = Color(0xFF4F5D6E)
                )
            }
        }
    }
}


/** Premium bottom sheet — every feature unlocked (no paywall, no subscription). */
@Composable
internal fun ProSheet(state: MusicEngine.State, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val pro = state.pro
    var showEq by remember { mutableStateOf(false) }
    // Boost percentage waiting for confirmation; a non-null value shows the high-volume dialog at
    // the end of this function.
    var warn by remember { mutableStateOf<Int?>(null) } // high-boost confirm target

    // One scrolling column of sections; each control reads from state.pro and writes through a
    // MusicEngine setter.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Color.White) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState()),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                NorletiaLogo("NorleTia", Modifier.size(28.dp).clip(RoundedCornerShape(8.dp)))
                Spacer(Modifier.width(8.dp))
                Text(
                    "NorleTia Music Pro", Modifier.weight(1f),
                    color = InkDark, fontSize = 19.sp, fontWeight = FontWeight.Bold,
                )
                Text("All unlocked", color = Color(0xFF2E7D32), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }

            ProHeader("Premium Theme Pack")
            Row(Modifier.horizontalScrollCompat(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Index -1 is sent for the default "Soundcore" entry, and any negative theme
                // counts as selected; the other chips use positions in THEMES.
                FilterChip(selected = pro.theme < 0, onClick = { MusicEngine.setTheme(ctx, -1) }, label = { lab("Soundcore") })
                MusicPro.THEMES.forEachIndexed { i, t ->
                    FilterChip(
                        selected = pro.theme == i,
                        onClick = { MusicEngine.setTheme(ctx, i) },
                        label = { lab(t.name) },
                        leadingIcon = { Box(Modifier.size(12.dp).clip(CircleShape).background(Color(t.accent))) },
                    )
                }
            }

            ProHeader("Custom Player Layouts")
            Row(Modifier.horizontalScrollCompat(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per Layout enum value, labelled by lname.
                MusicPro.Layout.values().forEach { p ->
                    FilterChip(selected = pro.layout == p, onClick = { MusicEngine.setLayout(ctx, p) }, label = { lab(lname(p)) })
                }
            }

            ProHeader("Premium Widgets")
            Text("Home-screen widget with album art, title and play/pause, next, previous.",
                color = Color(0xFF4F5D6E), fontSize = 13.sp)
            // Asks the widget provider to request pinning with this context.
            TextButton(onClick = { MusicWidgetProvider.requestPin(ctx) }) { lab("Add widget to home screen") }

            ProHeader("Ad-Free Playback")
            Text("✓ Active — the music player never shows ads.", color = Color(0xFF2E7D32), fontSize = 13.sp)

            ProHeader("Immersive 3D Surround")
            // Note when the device can't run surround, and when reverb is missing but the virtualizer works.
            val surroundMsg = MusicEngine.unsupportedMessage("surround").ifEmpty { null }
            if (surroundMsg != null) {
                Text(surroundMsg, color = Color(0xFFC62828), fontSize = 12.sp)
            }
            val srCap = state.caps
            // The reverb note appears only after probing, and only when reverb is missing but the
            // virtualizer is available.
            if (srCap.probed && !srCap.reverb && srCap.virtualizer) {
                Text(MusicEngine.unsupportedMessage("reverb"), color = Color(0xFF8D6E00), fontSize = 12.sp)
            }
            Row(Modifier.horizontalScrollCompat(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Surround choices are stored by their index in SURROUND.
                MusicPro.SURROUND.forEachIndexed { i, s ->
                    FilterChip(selected = pro.surround == i, onClick = { MusicEngine.setSurround(ctx, i) }, label = { lab(s.name) })
                }
            }

            ProHeader("Exclusive Equalizer Presets · 10-Band Advanced Equalizer")
            // Lists names from the same PRESETS list that Eq10Panel offers as chips.
            Text("${MusicPro.PRESETS.size} presets: " +
                MusicPro.PRESETS.joinToString(", ") { it.name }, color = Color(0xFF4F5D6E), fontSize = 12.sp)
            // Opens the EQ sheet through a flag separate from NowPlaying's.
            TextButton(onClick = { showEq = true }) { lab("Open 10-band equalizer") }

            ProHeader("Max Volume Booster")
            val boostMsg = MusicEngine.unsupportedMessage("boost").ifEmpty { null }
            if (boostMsg != null) {
                Text(boostMsg, color = Color(0xFFC62828), fontSize = 12.sp)
            }
            val boostCaps = state.caps
            val boostDj = state.dj
            // clarityPlan takes no arguments, so these keys are what force a fresh plan: it is
            // recomputed only when the pro settings, capabilities or DJ state change.
            val clarPlan = remember(pro, boostCaps, boostDj) { MusicEngine.clarityPlan() }
            // Called on every recomposition, not remembered; its result sets the switch's enabled
            // state and the slider's top end.
            val limiterOk = MusicEngine.limiterLikely()
            // Upper end of the boost slider, chosen from whether the limiter is likely.
            val clarityCap = ClarityMax.maxPct(limiterOk)

            // Clarity Max: limiter/headroom toggle for the booster.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Clarity Max", color = InkDark, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        if (limiterOk) "Limiter + headroom · volume up to 300 %, no clipping"
                        else "Needs Android 9+ (limiter) — booster capped at $clarityCap %",
                        color = Color(0xFF4F5D6E), fontSize = 12.sp,
                    )
                }
                // Clarity Max can only be toggled when the limiter is likely.
                Switch(checked = pro.clarityMax, enabled = limiterOk, onCheckedChange = { MusicEngine.setClarityMax(ctx, it) })
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                // Above 100 % the label adds the dB gain from pctToDb, formatted to one decimal.
                val lineText = if (pro.boostPct <= 100) "Volume 100 % (no boost)"
                else "Volume ${pro.boostPct} % (+${"%.1f".format(ClarityMax.pctToDb(pro.boostPct))} dB)"
                Text(
                    lineText,
                    Modifier.weight(1f).testTag("music_boost_label"), color = InkDark, fontSize = 13.sp,
                )
                // Badge background and text colour follow the plan's clip state; the when covers
                // all four states.
                val (cl, tone) = when (clarPlan.clip) {
                    ClarityMax.Clip.RISK -> Color(0xFFFFEBEE) to Color(0xFFC62828)
                    ClarityMax.Clip.LIMITING -> Color(0xFFFFF8E1) to Color(0xFF8D6E00)
                    ClarityMax.Clip.CLEAN -> Color(0xFFE8F5E9) to Color(0xFF2E7D32)
                    ClarityMax.Clip.OFF -> Color(0xFFEFF2F7) to Color(0xFF4F5D6E)
                }
                Text(
                    when (clarPlan.clip) {
                        ClarityMax.Clip.RISK -> "● CLIP RISK"
                        // LIMITING shows the gain reduction rounded to whole dB.
                        ClarityMax.Clip.LIMITING -> "● LIMITER −${"%.0f".format(clarPlan.reductionDb)} dB"
                        ClarityMax.Clip.CLEAN -> "● CLEAN"
                        ClarityMax.Clip.OFF -> "● OFF"
                    },
                    Modifier.clip(RoundedCornerShape(8.dp)).background(cl).padding(horizontal = 8.dp, vertical = 3.dp),
                    color = tone, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                )
            }
            // Range is 100 to the cap in 10 % steps: for a cap of 300, (300 − 100) / 10 − 1 = 19
            // inner steps give 21 stops (100, 110 … 300). Moving up from 100 or below stores the
            // target in warn instead of applying it, so the thumb stays put until the user
            // confirms; later moves, and moves back down to 100, apply directly.
            Slider(
                // Enforce the 100 % floor: never display/offer below 100.
                value = pro.boostPct.coerceIn(100, clarityCap).toFloat(),
                onValueChange = { v ->
                    val pct = v.roundToInt().coerceIn(100, clarityCap)
                    // Going above 100 % from no boost asks for confirmation first.
                    if (pct > 100 && pro.boostPct <= 100) warn = pct else MusicEngine.setBoostPct(ctx, pct)
                },
                enabled = MusicEngine.unsupportedMessage("boost").isEmpty() || !state.caps.probed,
                modifier = Modifier.testTag("music_boost_slider"),
                valueRange = 100f..clarityCap.toFloat(),
                steps = ((clarityCap - 100) / 10 - 1).coerceAtLeast(0),
            )
            // Descriptive line for the current plan, produced by ClarityMax.label.
            Text(ClarityMax.label(clarPlan), color = Color(0xFF4F5D6E), fontSize = 12.sp)

            ProHeader("All Future Pro Features")
            // Each feature row shows its title and detail after a green check mark.
            MusicPro.FEATURES.forEach { f ->
                Row(Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.Top) {
                    Text("✓ ", color = Color(0xFF2E7D32), fontSize = 13.sp)
                    Text("${f.title} — ${f.detail}", color = InkDark, fontSize = 13.sp)
                }
            }
            Text("Included free — no paywall, no subscription.",
                Modifier.padding(top = 4.dp, bottom = 16.dp), color = Color(0xFF4F5D6E), fontSize = 12.sp)
        }
    }

    // Confirming applies the stored percentage; Cancel or dismissing the dialog clears it without
    // changing the boost.
    warn?.let { target ->
        AlertDialog(
            onDismissRequest = { warn = null },
            confirmButton = {
                TextButton(onClick = {
                    MusicEngine.setBoostPct(ctx, target)
                    warn = null
                }) { lab("Boost to $target %") }
            },
            dismissButton = { TextButton(onClick = { warn = null }) { lab("Cancel") } },
            title = { lab("High volume") },
            text = { lab("Loud playback can damage hearing and speakers.") },
        )
    }
    // Same EQ sheet as in NowPlaying, opened from the equalizer button above.
    if (showEq) EqSheet(state, { showEq = false })
}

/**
 * Section title with fixed top and bottom spacing, used between every ProSheet section.
 */
@Composable
private fun ProHeader(text: String) =
    Text(text, Modifier.padding(top = 14.dp, bottom = 6.dp), color = InkDark, fontWeight = FontWeight.Bold, fontSize = 15.sp)

/**
 * Plain Text with default styling, used for chip labels, buttons and dialog text.
 */
@Composable
private fun lab(text: String) = Text(text)

/**
 * Chip label for a layout, taken from the enum's label.
 */
private fun lname(l: MusicPro.Layout): String = l.label

/** Horizontal scrolling with its own remembered state. */
internal fun Modifier.horizontalScrollCompat(): Modifier =
    composed { horizontalScroll(androidx.compose.foundation.rememberScrollState()) }
