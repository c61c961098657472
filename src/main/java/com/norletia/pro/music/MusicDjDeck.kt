/*
 * Builds a full-height bottom sheet that shows a MusicEngine.State snapshot and sends most user
 * actions to MusicEngine or MusicDj calls instead of keeping its own copies of playback or effect
 * settings. DjDeckSheet lays out the sections in order, and private composables each handle one
 * job. DjVisualizer turns Visualizer FFT captures, or a generated sine pattern, into 32 levels and
 * draws them in the chosen style. SeekStrip maps pointer x to milliseconds, Platter turns drag
 * angles into rotation, and Knob gates sliders on capability flags. Only UI-local state lives
 * here: polled position and duration, the permission flag, tap times, drag rotation and spectrum
 * levels, all lost when the sheet leaves composition. Controls that read from st move only once a
 * new State is passed back in.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.norletia.pro.music

import android.Manifest
import android.content.pm.PackageManager
import android.media.audiofx.Visualizer
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import kotlin.math.roundToInt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.norletia.pro.ui.overlay.ModalBottomSheet
import java.util.Locale
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.delay

/**
 * Deck palette as ARGB values; Neon is internal rather than private, so other files in the module
 * can share it, while DeckBg and Hot stay local to this file.
 */
private val DeckBg = Color(0xFF0B0F1E)
internal val Neon = Color(0xFF22D3EE)
private val Hot = Color(0xFFF472B6)

/**
 * The DJ deck sheet: spectrum visualizer with selectable styles, a seek strip
 * with hot cues and A/B loop, a spinning platter, tempo/pitch, crossfade,
 * the boost knobs, reverb presets and mood modes.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun DjDeckSheet(st: MusicEngine.State, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    // Every control below reads its value from this st snapshot and reports changes through
    // MusicEngine, so a slider or chip only moves once the caller recomposes this sheet with the
    // updated State.
    val dj = st.dj
    val k = dj.knobs
    // Position ticker for the seek strip.
    var pos by remember { mutableStateOf(0L) }
    var dur by remember { mutableStateOf(0L) }
    // Keyed on the current track URI, so a track change cancels and restarts the poll; it runs
    // every 120 ms for as long as the sheet is composed, and leaving composition cancels it.
    LaunchedEffect(st.current?.uri) {
        while (true) {
            pos = MusicEngine.position(); dur = MusicEngine.duration(); delay(120)
        }
    }
    // Live audio spectrum via the Visualizer API (needs RECORD_AUDIO).
    var micOk by remember {
        // Seeded from the grant at first composition; after that only the launcher result below
        // updates it.
        mutableStateOf(
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    // The callback receives true when RECORD_AUDIO is granted; flipping micOk re-keys the
    // DisposableEffect in DjVisualizer, which then tries to attach a Visualizer.
    val micLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { micOk = it }
    // Tap-tempo timestamps.
    var taps by remember { mutableStateOf(emptyList<Long>()) }
    // Capability flags gate the knobs: while caps.probed is false every effect is treated as
    // available, and once probed each knob follows its own flag.
    val caps = st.caps

    // skipPartiallyExpanded makes the sheet open straight to full height rather than stopping at a
    // partial height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss, sheetState = sheetState,
        containerColor = DeckBg
    ) {
        // A single scrolling column holds every section in order: header, visualizer, platter with
        // seek strip, hot cues, tempo and pitch, crossfade, knobs, balance, reverb, moods and
        // Done.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 28.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "DJ Deck", Modifier.weight(1f),
                    color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold
                )
                // Capped at one line and 200 dp so a long title cannot crowd the heading; a fixed
                // text stands in when st.current is null.
                Text(
                    st.current?.title ?: "Nothing playing",
                    color = Color(0xFF9FB3C8), fontSize = 12.sp,
                    maxLines = 1,
                    modifier = Modifier.widthIn(max = 200.dp)
                )
            }
            Spacer(Modifier.height(8.dp))

            // ---- Spectrum visualizer + style picker ----
            DjVisualizer(
                st = st,
                micOk = micOk,
                viz = dj.viz,
                onTap = {
                    micLauncher.launch(Manifest.permission.RECORD_AUDIO)
                }
            )
            // Visualizer style picker
            Row(
                Modifier
                    .horizontalScroll(rememberScrollState())
                    .padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // One chip per Viz entry. The highlight compares against dj.viz, so it moves only
                // after setViz yields a new state, while the toast shows at once.
                MusicDj.Viz.entries.forEach { v ->
                    FilterChip(
                        selected = dj.viz == v,
                        onClick = {
                            MusicEngine.setViz(ctx, v)
                            Toast.makeText(
                                ctx, "Visualizer: ${v.label}", Toast.LENGTH_SHORT
                            ).show()
                        },
                        label = {
                            Text(v.label, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Platter(
                    playing = st.playing, modifier = Modifier.size(150.dp)
                )
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    // Seek strip with waveform preview, cue lines and A/B loop.
                    SeekStrip(
                        key = st.current?.uri ?: "", pos = pos, dur = dur,
                        cues = st.cues, a = st.loopA, b = st.loopB,
                        onSeek = { MusicEngine.seekTo(it) }
                    )
                    // pos and dur come from the 120 ms poll above, not from st, so the readout and
                    // seek strip advance between state updates.
                    Text(
                        "${fmtMs(pos)} / ${fmtMs(dur)}",
                        color = Color(0xFF9FB3C8), fontSize = 12.sp
                    )
                    Row(
                        Modifier.padding(top = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Button(
                            onClick = {
                                MusicEngine.loopTap()
                            },
                            contentPadding = PaddingValues(horizontal = 14.dp)
                        ) {
                            // The label follows the loop points in st: a negative loopA shows Loop
                            // A, B after A shows Clear Loop, and an A without a later B shows Set
                            // B. What loopTap changes is decided inside MusicEngine.
                            Text(
                                if (st.loopA < 0) "Loop A"
                                else if (st.loopB > st.loopA) "Clear Loop" else "Set B"
                            )
                        }
                        // Reads Clear A/B whenever A is set, regardless of B.
                        OutlinedButton(
                            onClick = { MusicEngine.loopAClear() },
                            contentPadding = PaddingValues(horizontal = 10.dp)
                        ) { Text(if (st.loopA >= 0) "Clear A/B" else "A/B") }
                    }
                }
            }

            // ---- Hot cues: pad row (tap = jump/set, long-press = clear) ----
            Label("Hot cues (tap = set / jump, long-press = clear)")
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Always four pads, whatever the length of cues. getOrElse treats a missing index
                // like an unset cue (-1), so st.cues[i] in the label is read only when index i
                // exists and holds 0 or more.
                for (i in 0 until 4) {
                    val set = st.cues.getOrElse(i) { -1L } >= 0L
                    val bg = if (set) Brush.linearGradient(listOf(Hot, Color(0xFF8B5CF6)))
                    else Brush.linearGradient(listOf(Color(0xFF1E293B), Color(0xFF111827)))
                    // combinedClickable sends a short tap to cueTap and a long press to cueClear
                    // for the same pad index.
                    Box(
                        Modifier
                            .weight(1f)
                            .height(44.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(bg)
                            .border(
                                1.dp, if (set) Hot else Color(0xFF334155), RoundedCornerShape(10.dp)
                            )
                            .combinedClickable(
                                onClick = { MusicEngine.cueTap(i) },
                                onLongClick = { MusicEngine.cueClear(i) },
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            if (set) "${i + 1} · ${fmtMs(st.cues[i])}" else "Cue ${i + 1}",
                            color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }

            // ---- Tempo / pitch ----
            Label("Tempo %.2f×  ·  Pitch %+.1f st".format(dj.tempo, dj.semis))
            // Range 0.5× to 2×. The equality check skips setTempoPitch when Slider reports the
            // value already shown, and the current semis is passed through so only tempo changes.
            Slider(
                value = dj.tempo,
                onValueChange = { if (it != dj.tempo) MusicEngine.setTempoPitch(ctx, it, dj.semis) },
                valueRange = 0.5f..2.0f
            )
            // Semitones within ±12, passing the current tempo unchanged; the label above prints it
            // signed, e.g. 3 shows as +3.0 st.
            Slider(
                value = dj.semis,
                onValueChange = { if (it != dj.semis) MusicEngine.setTempoPitch(ctx, dj.tempo, it) },
                valueRange = -12f..12f
            )
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Resets both values in one call with tempo 1 and pitch 0.
                TextButton(onClick = {
                    MusicEngine.setTempoPitch(ctx, 1f, 0f)
                }) { Text("Reset tempo/pitch", maxLines = 1, overflow = TextOverflow.Ellipsis) }
                // Appends the tap time and keeps the newest eight. If this tap comes more than
                // 2000 ms after the previous one, the history restarts with just this tap. The
                // label estimates BPM as intervals × 60000 / span: taps at 0, 500 and 1000 ms give
                // 2 × 60000 / 1000 = 120. The span is floored at 1 ms so it never divides by zero,
                // and the figure is only displayed, never sent to the engine.
                TextButton(onClick = {
                    // Tap tempo: keep the last taps; a long gap restarts the count.
                    val now = System.currentTimeMillis()
                    taps = (taps + now).takeLast(8)
                    if (taps.size >= 2 && now - taps[taps.size - 2] > 2000) {
                        taps = listOf(now)
                    }
                }) { Text(
                    "Tap tempo ${taps.let { t ->
                        if (t.size < 2) ""
                        else "(~${(t.size - 1) * 60_000L / (t.last() - t.first()).coerceAtLeast(1)}" +
                             " BPM)"
                    }}",
                    maxLines = 1, overflow = TextOverflow.Ellipsis
                ) }
            }

            // ---- Crossfade ----
            Label("Crossfade ${dj.crossfade}s (fade in/out between tracks)")
            // Whole seconds from 0 to 12. steps = 11 gives 13 stops, and roundToInt snaps the
            // float before setCrossfade, so 4.6 becomes 5.
            Slider(
                value = dj.crossfade.toFloat(),
                onValueChange = { MusicEngine.setCrossfade(ctx, it.roundToInt()) },
                valueRange = 0f..12f,
                steps = 11
            )

            // ---- Boost knobs (normal or SUPER) ----
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Boost knobs", Modifier.weight(1f).padding(top = 10.dp),
                    color = Color.White, fontWeight = FontWeight.Bold
                )
                // Toggles superBoost on a copy of the current knobs; every other knob value is
                // carried over from k.
                FilterChip(
                    selected = k.superBoost,
                    onClick = {
                        MusicEngine.setKnobs(ctx, k.copy(superBoost = !k.superBoost))
                    },
                    label = { Text("ADS Max 🔥", maxLines = 1, overflow = TextOverflow.Ellipsis) }
                )
            }
            // Bass is offered when caps.bass or caps.tenBand is set; Treble and Vocal below depend
            // on caps.tenBand alone.
            Knob(
                "Bass", k.bass, !caps.probed || caps.bass || caps.tenBand,
                { MusicEngine.setKnobs(ctx, k.copy(bass = it)) }
            )
            Knob(
                "Treble", k.treble, !caps.probed || caps.tenBand,
                { MusicEngine.setKnobs(ctx, k.copy(treble = it)) }
            )
            Knob(
                "Vocal", k.vocal, !caps.probed || caps.tenBand,
                { MusicEngine.setKnobs(ctx, k.copy(vocal = it)) }
            )
            Knob(
                "Loudness", k.loudness, !caps.probed || caps.loudness,
                { MusicEngine.setKnobs(ctx, k.copy(loudness = it)) }
            )
            Knob(
                "3D width", k.width, !caps.probed || caps.virtualizer,
                { MusicEngine.setKnobs(ctx, k.copy(width = it)) }
            )
            // Balance: -1 = all left, 0 = centre, 1 = all right.
            val bal = k.balance
            // Within ±0.02 of zero the label reads centre; outside that it shows the side and a
            // truncated percent, e.g. -0.5 gives L 50% and 0.75 gives R 75%.
            Label(
                "Balance " + when {
                    bal < -0.02f -> "L ${(-bal * 100).toInt()}%"
                    bal > 0.02f -> "R ${(bal * 100).toInt()}%"
                    else -> "centre"
                }
            )
            // The same gate is applied twice: enabled greys the slider out, and the check in
            // onValueChange also drops changes when dynamics is missing after probing.
            Slider(
                value = bal,
                onValueChange = {
                    if (caps.dynamics || !caps.probed) {
                        MusicEngine.setKnobs(ctx, k.copy(balance = it))
                    }
                },
                enabled = !caps.probed || caps.dynamics,
                valueRange = -1f..1f
            )
            // Appears only once probing has confirmed dynamics is absent, never before probing.
            if (caps.probed && !caps.dynamics) {
                Text(
                    "Balance needs Android 9+ audio processing — not available on this device.",
                    color = Color(0xFFFFB4AB), fontSize = 11.sp
                )
            }

            // ---- Reverb presets ----
            Label("Reverb")
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // The reverb choice is stored as an index into MusicDj.REVERBS, so reordering that
                // list changes which preset a stored index selects.
                MusicDj.REVERBS.forEachIndexed { i, reverb ->
                    FilterChip(
                        selected = k.reverb == i,
                        onClick = { MusicEngine.setKnobs(ctx, k.copy(reverb = i)) },
                        label = { Text(reverb.label, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                    )
                }
            }

            // ---- Mood modes ----
            Label("Mood modes")
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Selection compares dj.mood with the mood's name, so moods sharing a name would
                // highlight together.
                MusicDj.MOODS.forEach { m ->
                    FilterChip(
                        selected = dj.mood == m.name,
                        onClick = {
                            MusicEngine.applyMood(ctx, m); MusicUi.notice(ctx, "Mood: ${m.name}")
                        },
                        label = { Text(m.name, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                    )
                }
            }
            // Saves the engine's latest dj settings from MusicEngine.state rather than the st
            // snapshot, which can lag behind the last change; this handler does not call
            // onDismiss.
            TextButton(onClick = {
                MusicDj.save(ctx, MusicEngine.state.value.dj)
            }) { Text("Done", maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }
    }
}

/**
 * Section heading with fixed spacing above and below, used for each labelled group in the deck.
 */
@Composable
private fun Label(t: String) = Text(
    t, Modifier.padding(top = 10.dp, bottom = 2.dp),
    color = Color(0xFFCBD5E1), fontSize = 13.sp
)

/**
 * One integer effect control from 0 to 10: steps = 9 gives eleven stops, and toInt turns the
 * reported float into the integer passed to onChange.
 */
@Composable
private fun Knob(name: String, v: Int, supported: Boolean, onChange: (Int) -> Unit) {
    val ctx = LocalContext.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            name, Modifier.width(78.dp),
            color = if (supported) Color.White else Color(0xFF64748B), fontSize = 13.sp
        )
        Slider(
            value = v.toFloat(),
            onValueChange = {
                // Unsupported effects show a notice instead of changing the value.
                if (!supported) {
                    // When unsupported, the value never reaches onChange, so the slider stays at
                    // v; each change event raises its own toast.
                    Toast.makeText(
                        ctx, "$name isn't supported by this device's audio effects.",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    onChange(it.toInt())
                }
            },
            modifier = Modifier.weight(1f),
            valueRange = 0f..10f, steps = 9
        )
        // Shows the stored v, not the drag position, so it updates only when new knobs reach this
        // composable.
        Text("$v", Modifier.width(24.dp), color = Neon, fontSize = 13.sp)
    }
}

/**
 * Spinning vinyl platter, rotated in a graphicsLayer. Dragging it adds a
 * manual rotation offset; the automatic spin pauses while dragging.
 */
@Composable
private fun Platter(playing: Boolean, modifier: Modifier) {
    // One full turn every 1800 ms with linear easing, repeating forever; angle is read only in the
    // graphics layer.
    val spin = rememberInfiniteTransition(label = "platter")
    val angle by spin.animateFloat(
        0f, 360f,
        infiniteRepeatable(tween(1800, easing = LinearEasing)), label = "d"
    )
    // Cumulative drag rotation offset.
    var hold by remember { mutableStateOf(0f) }
    // Set during a drag so the auto-spin term drops out and the platter follows the finger alone.
    var dragging by remember { mutableStateOf(false) }
    Box(
        modifier.clip(CircleShape)
            .background(Brush.radialGradient(listOf(Color(0xFF2A2A2A), Color(0xFF050505))))
            .border(3.dp, Brush.sweepGradient(listOf(Neon, Hot, Neon)), CircleShape)
            // Dragging the platter rotates it around its centre.
            .pointerInput(Unit) {
                // Angle in radians of the previous pointer position around the box centre. It
                // lives in the gesture coroutine, which pointerInput(Unit) never restarts, and
                // each onDragStart resets it.
                var last = 0f
                // Each drag step measures the angle change with atan2 and wraps it into −π..π,
                // because atan2 jumps from π to −π on the left side. For example, last 3.1 and now
                // −3.1 give −6.2, plus 2π ≈ 0.083 rad, about 4.8° added to hold.
                detectDragGestures(
                    onDragStart = { o ->
                        last = kotlin.math.atan2(
                            (o.y - this.size.height / 2).toDouble(),
                            (o.x - this.size.width / 2).toDouble()
                        ).toFloat()
                        dragging = true
                    },
                    onDrag = { c, _ ->
                        val p = c.position
                        val now = kotlin.math.atan2(
                            (p.y - this@pointerInput.size.height / 2).toDouble(),
                            (p.x - this@pointerInput.size.width / 2).toDouble()
                        ).toFloat()
                        var d = now - last
                        if (d > Math.PI) d -= 2 * Math.PI.toFloat()
                        if (d < -Math.PI) d += 2 * Math.PI.toFloat()
                        hold += Math.toDegrees(d.toDouble()).toFloat()
                        last = now
                    },
                    onDragEnd = { dragging = false },
                    onDragCancel = { dragging = false },
                )
            }
            .graphicsLayer {
                // Auto angle plus the accumulated drag offset. When paused or dragging, the auto
                // term is 0, so the disc shows hold alone and can jump from its spinning angle.
                rotationZ = (if (playing && !dragging) angle else 0f) + hold
            },
        contentAlignment = Alignment.Center
    ) {
        // Drawn inside the rotated layer, so grooves and spindle turn with it; the five grooves
        // use radii of 0.30 to 0.70 of the smaller side.
        Canvas(Modifier.fillMaxSize()) {
            // grooves, label ring and spindle
            repeat(5) { i ->
                drawCircle(
                    Color(0xFF141235),
                    radius = size.minDimension * (0.30f + i * 0.10f),
                    style = Stroke(2.dp.toPx())
                )
            }
            // Label ring at 0.15 of the smaller side, then a filled 4 dp spindle dot.
            drawCircle(Neon, size.minDimension * 0.15f, style = Stroke(2.dp.toPx()))
            drawCircle(Neon, 4.dp.toPx())
        }
    }
}

/**
 * Seek strip: waveform preview bars, A/B loop shading, cue lines and the
 * playhead; tap or drag to seek.
 */
@Composable
private fun SeekStrip(
    key: String, pos: Long, dur: Long,
    cues: List<Long>, a: Long, b: Long, onSeek: (Long) -> Unit
) {
    // Bar heights are fetched once per key (the track URI, or empty when nothing plays) for 64
    // bars and cached. They are drawn at height × 0.9 × value, so they are treated as fractions.
    val bars = remember(key) { MusicDj.stripFor(key, 64) }
    // Played fraction, clamped to 0..1; a zero duration yields 0, so nothing divides by zero.
    val frac = if (dur > 0) (pos.toFloat() / dur).coerceIn(0f, 1f) else 0f
    Canvas(
        Modifier.fillMaxWidth()
            .height(56.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFF111827))
            .pointerInput(dur) {
                // Tap x maps linearly to milliseconds: x = 150 on a 300-px strip with dur 240000
                // seeks to 120000. Both handlers are keyed on dur so they use the current
                // duration.
                detectTapGestures { o ->
                    if (dur > 0) onSeek((o.x / this.size.width * dur).toLong())
                }
            }
            .pointerInput(dur) {
                // A drag reports every move and clamps the result to 0..dur, because the pointer
                // can travel past either end of the strip.
                detectDragGestures { c, _ ->
                    if (dur > 0) onSeek(
                        (c.position.x / this.size.width * dur).toLong().coerceIn(0, dur)
                    )
                }
            }
    ) {
        // A/B loop region
        if (a >= 0 && dur > 0) {
            val x0 = a.toFloat() / dur * size.width
            // If B is not after A, the shaded region shrinks to a 2-px marker at A.
            val x1 = if (b > a) b.toFloat() / dur * size.width else x0 + 2
            drawRect(
                Color(0x3322D3EE), topLeft = Offset(x0, 0f),
                size = Size(x1 - x0, size.height)
            )
        }
        val n = bars.size
        val cellW = size.width / n
        // A bar is lit when its start fraction i/n is at most frac: with 64 bars and frac 0.5,
        // bars 0 to 32 are lit. Each bar is centred in its cell and vertically.
        bars.forEachIndexed { i, v ->
            val played = i.toFloat() / n <= frac
            val bh = v * size.height * 0.9f
            val x = i * cellW + cellW / 2
            drawLine(
                if (played) Neon else Color(0xFF475569),
                Offset(x, (size.height - bh) / 2), Offset(x, (size.height + bh) / 2),
                strokeWidth = cellW * 0.6f, cap = StrokeCap.Round
            )
        }
        // cue marks + playhead
        if (dur > 0) cues.forEach { c ->
            if (c >= 0) {
                // Cues use the same ms-to-x scale as seeking; negative (unset) cues are skipped.
                val x = c.toFloat() / dur * size.width
                drawLine(
                    Hot, Offset(x, 0f), Offset(x, size.height), strokeWidth = 3f
                )
            }
        }
        // The playhead is drawn last so it sits above the bars and cue lines.
        drawLine(
            Color.White,
            Offset(frac * size.width, 0f), Offset(frac * size.width, size.height),
            strokeWidth = 3f
        )
    }
}

/**
 * Spectrum: real audio via android.media.audiofx.Visualizer when RECORD_AUDIO
 * is granted and a session exists, otherwise a pseudo-spectrum while playing.
 * Six drawing styles.
 */
@Composable
private fun DjVisualizer(st: MusicEngine.State, micOk: Boolean, viz: MusicDj.Viz, onTap: () -> Unit) {
    // 32 bands are shared by the FFT mapping, the generated pattern and every drawing style; cellW
    // divides the width by this count.
    val bands = 32
    // Replaced with a new array on every update, never changed in place, so the state write is
    // seen and the canvas redraws.
    var levels by remember { mutableStateOf(FloatArray(bands)) }
    val sessionId = st.sessionId
    // Keyed on permission and session, so a new grant or session releases the old Visualizer in
    // onDispose and builds a new one.
    DisposableEffect(micOk, sessionId) {
        var vz: Visualizer? = null
        if (micOk && sessionId != 0) {
            // runCatching absorbs any exception from creating or configuring the Visualizer; vz
            // then stays null and onDispose has nothing to release.
            runCatching {
                vz = Visualizer(sessionId).apply {
                    // Largest supported capture size, capped at 1024 bytes.
                    captureSize = Visualizer.getCaptureSizeRange()[1]
                        .coerceAtMost(1024)
                    // Callbacks arrive at half the maximum rate; the two flags request FFT data
                    // only, so the waveform callback is left empty.
                    setDataCaptureListener(
                        object : Visualizer.OnDataCaptureListener {
                            override fun onWaveFormDataCapture(
                                v: Visualizer?, w: ByteArray?, r: Int
                            ) {}
                            override fun onFftDataCapture(
                                v: Visualizer?, fft: ByteArray?, r: Int
                            ) {
                                if (fft == null) return
                                val out = FloatArray(bands)
                                // FFT bytes hold real/imaginary pairs, so bins is half the array,
                                // and each band averages per consecutive pairs. With 1024 bytes,
                                // bins is 512 and per is 16, so band i reads pairs 2 + 16i through
                                // 17 + 16i.
                                val bins = (fft.size / 2).coerceAtLeast(1)
                                val per = (bins / bands).coerceAtLeast(1)
                                for (i in 0 until bands) {
                                    var acc = 0f
                                    for (j in 0 until per) {
                                        // Byte index of a pair, so the first band starts at bytes
                                        // 4 and 5. The bounds check drops pairs past the end; with
                                        // 1024 bytes, pairs 512 and 513 of the last band are not
                                        // summed.
                                        val idx = (2 + i * per + j) * 2
                                        if (idx + 1 < fft.size) {
                                            acc += kotlin.math.hypot(fft[idx].toFloat(), fft[idx + 1].toFloat())
                                        }
                                    }
                                    // Mean magnitude divided by 90, clamped to 0.06..1 so quiet
                                    // bands still show a stub; a mean of 45 gives 0.5.
                                    out[i] = (acc / per / 90f).coerceIn(0.06f, 1f)
                                }
                                levels = out
                            }
                        },
                        Visualizer.getMaxCaptureRate() / 2, false, true
                    )
                    // Capture starts only after the size and listener are in place.
                    enabled = true
                }
            }
        }
        // Disables and then releases the Visualizer when a key changes or the composable leaves
        // composition.
        onDispose { vz?.enabled = false; vz?.release() }
    }
    // Pseudo-spectrum when there is no live capture.
    val live = micOk && sessionId != 0
    // Restarts whenever live or playing changes, so the st.playing read inside the loop matches
    // this launch. Stopped playback gives a flat row of 0.05.
    LaunchedEffect(live, st.playing) {
        if (live) return@LaunchedEffect
        var t = 0f
        while (true) {
            // Phase grows by 0.18 every 60 ms. Each band mixes three sines, offset by its index,
            // around 0.35, and the result is clamped to 0.05..1.
            t += 0.18f
            val next = FloatArray(bands) { i ->
                if (!st.playing) 0.05f else
                    (sin(i * 0.5f + t) * 0.3f * cos(t * 0.7f + i * 0.13f) + 0.35f +
                     sin(t * 2.3f + i) * 0.2f).coerceIn(0.05f, 1f)
            }
            levels = next
            delay(60)
        }
    }
    Box(
        Modifier.fillMaxWidth().height(110.dp).clip(RoundedCornerShape(14.dp))
            .background(Brush.verticalGradient(listOf(Color(0xFF0F172A), Color(0xFF020617)))),
        contentAlignment = Alignment.TopStart
    ) {
        Canvas(Modifier.fillMaxSize().padding(8.dp)) {
            // Read once so every band in this frame comes from the same update.
            val lv = levels
            val cellW = size.width / bands
            when (viz) {
                // BARS and NEON grow up from the bottom to height × (1 − v); NEON shades each bar
                // from Neon to Hot by its band position.
                MusicDj.Viz.BARS, MusicDj.Viz.NEON -> lv.forEachIndexed { i, v2 ->
                    val base = if (viz == MusicDj.Viz.NEON)
                        lerp(Neon, Hot, i.toFloat() / bands)
                    else Neon
                    val x = i * cellW + cellW / 2
                    drawLine(
                        base, Offset(x, size.height), Offset(x, size.height * (1 - v2)),
                        strokeWidth = cellW * 0.65f, cap = StrokeCap.Round
                    )
                }
                // MIRROR bars extend both ways from the middle by v × half the height, shifting
                // toward violet as v rises.
                MusicDj.Viz.MIRROR -> lv.forEachIndexed { i, v2 ->
                    val cy = size.height / 2
                    val x = i * cellW + cellW / 2
                    val half = v2 * cy
                    drawLine(
                        lerp(Neon, Color(0xFF8B5CF6), v2),
                        Offset(x, cy - half), Offset(x, cy + half),
                        strokeWidth = cellW * 0.6f, cap = StrokeCap.Round
                    )
                }
                // CIRCLE spokes start on a ring of 0.22 × the smaller side and extend by up to 1.2
                // × that radius, so v = 1 reaches 2.2 × baseR; band i sits at angle i/32 of a full
                // turn.
                MusicDj.Viz.CIRCLE -> {
                    val c = Offset(size.width / 2, size.height / 2)
                    val baseR = size.minDimension * 0.22f
                    lv.forEachIndexed { i, v2 ->
                        val ang = (i.toFloat() / bands) * 2 * Math.PI
                        val r1 = baseR
                        val r2 = baseR + v2 * baseR * 1.2f
                        val p1 = Offset(
                            c.x + (r1 * cos(ang)).toFloat(),
                            c.y + (r1 * sin(ang)).toFloat()
                        )
                        val p2 = Offset(
                            c.x + (r2 * cos(ang)).toFloat(),
                            c.y + (r2 * sin(ang)).toFloat()
                        )
                        drawLine(
                            lerp(Hot, Neon, v2),
                            p1, p2, strokeWidth = 5f, cap = StrokeCap.Round
                        )
                    }
                }
                // WAVE draws one polyline point per band, alternating above and below the centre
                // line, so neighbouring bands form a zigzag whose depth follows v.
                MusicDj.Viz.WAVE -> {
                    val path = Path()
                    lv.forEachIndexed { i, v2 ->
                        val x = i * cellW
                        val y = size.height / 2 + (if (i % 2 == 0) -1 else 1) * v2 * size.height / 2.2f
                        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                    }
                    drawPath(path, Neon, style = Stroke(4f))
                }
                // DOTS stacks (v × 8).toInt() + 1 dots, so every band shows at least one: v = 0.5
                // gives 5 dots spaced height/9 apart, shifting toward Hot as they rise.
                MusicDj.Viz.DOTS -> lv.forEachIndexed { i, v2 ->
                    val steps = (v2 * 8).toInt()
                    for (s in 0..steps) {
                        val x = i * cellW + cellW / 2
                        val y = size.height - (s.toFloat() * size.height / 9) - cellW * 0.3f
                        drawCircle(
                            lerp(Neon, Hot, s.toFloat() / 8),
                            cellW * 0.3f, Offset(x, y)
                        )
                    }
                }
            }
        }
        // Shown only until permission is granted; tapping it runs onTap, which the sheet wires to
        // the RECORD_AUDIO request.
        if (!micOk) Text(
            "Tap for live spectrum (audio-analysis permission; nothing is recorded)",
            Modifier.align(Alignment.BottomCenter).clickable(onClick = onTap).padding(4.dp),
            color = Color(0xFF94A3B8), fontSize = 10.sp
        )
    }
}

/**
 * Minutes and seconds with no hour field: 125000 gives 2:05, 3725000 gives 62:05, and negative
 * input shows 0:00; Locale.US keeps ASCII digits.
 */
private fun fmtMs(ms: Long): String {
    val s = (ms / 1000).coerceAtLeast(0)
    return "%d:%02d".format(Locale.US, s / 60, s % 60)
}
