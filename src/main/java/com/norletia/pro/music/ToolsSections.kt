/*
 * Compose sections for a music tools screen: library cleanup, a ringtone cutter, a voice recorder,
 * sleep, noise and focus sounds, hearing tracking with adaptive volume, per-song bookmarks and
 * internet radio. Each composable draws inside ToolSection, reads the player through MusicEngine
 * and hands the real work to helper objects such as LibraryCare, RingtoneCutter,
 * AudioRecorderTool, SoundGen, AdaptiveVolume and SongMarks. Blocking work runs in a remembered
 * coroutine scope, often on Dispatchers.IO, and its result is written back into remembered state
 * so the section recomposes. Microphone features first pass through the shared permission check.
 * Plain getters and setters over MutableState, plus cutClip, let code outside these composables
 * read and change the same state.
 */
package com.norletia.pro.music

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.content.Intent
import android.content.Context
import android.os.Build
import android.provider.MediaStore
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.norletia.pro.ui.glass.Icon
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ── shared: microphone permission ───────────────────────────────────────

@Composable
private fun rememberMic(): () -> Boolean {
    val ctx = LocalContext.current
    // The launcher must be registered during composition, so it is created here and only launched
    // later from the returned lambda; a denial shows a toast and nothing else.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (!ok) toolToast(ctx, "Microphone permission is needed for this feature")
    }
    // The check is synchronous and returns the current grant; when it is missing, it starts the
    // system request and returns false, so the caller drops this tap and the user must tap again
    // after granting.
    return {
        val granted = ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        if (!granted) launcher.launch(Manifest.permission.RECORD_AUDIO)
        granted
    }
}

// 1) Library cleanup: duplicates, missing tags/covers, delete tool
@Composable
fun CleanupSection(lib: List<Track>, onLibraryChanged: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Duplicate groups and tagless tracks are recomputed only when the lib list instance changes,
    // not on every recomposition.
    val dups = remember(lib) { LibraryCare.duplicates(lib) }
    val noTags = remember(lib) { LibraryCare.missingTags(lib) }
    // Held as mutable state because healing narrows it in place; it resets to a fresh scan
    // whenever lib changes.
    var noCover by remember(lib) { mutableStateOf(LibraryCare.missingCovers(ctx, lib)) }
    var busy by remember { mutableStateOf(false) }
    // The callback ignores the result code, so the library is reloaded whether the user confirmed
    // or cancelled the system delete dialog.
    val purge = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {
        onLibraryChanged()
    }

    ToolSection("Library cleanup") {
        Text("${dups.size} duplicate groups · ${noTags.size} missing tags · ${noCover.size} missing covers", fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = {
                    busy = true
                    scope.launch {
                        // heal returns the tracks still without covers, so the healed count is the
                        // difference: 10 missing with 3 left reports 7 healed.
                        val left = LocalMetadata.heal(ctx, lib)
                        toolToast(ctx, "Covers healed for ${noCover.size - left.size} files")
                        noCover = left
                        busy = false
                        // Asking the caller to reload produces a new lib, which rescans every
                        // remembered list above.
                        onLibraryChanged()
                    }
                },
                enabled = !busy && noCover.isNotEmpty(),
            ) { Text(if (busy) "Healing…" else "Heal covers & tags") }
            OutlinedButton(
                onClick = {
                    val sender = LibraryCare.deleteRequest(ctx, dups.flatMap { it.drop(1) }.map { it.uri })
                    if (sender != null && Build.VERSION.SDK_INT >= 30) purge.launch(
                        IntentSenderRequest.Builder(
                            sender,
                        ).build(),
                    )
                },
                enabled = dups.isNotEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R,
            ) { Text("Delete duplicates") }
        }

        // Shows at most 8 groups, each labelled by its first track and its size.
        for (g in dups.take(8)) ToolNote("• ${g.first().title} — ${g.first().artist} ×${g.size}")
        for (t in noTags.take(5)) ToolNote("• Missing tags: ${t.title}")
    }
}

// 2) Ringtone cutter for the current local song
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CutterSection() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val current = MusicEngine.state.collectAsState().value.current

    ToolSection("Ringtone cutter") {
        if (current == null || !current.uri.startsWith("content://")) {
            ToolNote("Play a local song, then trim it here.")
            return@ToolSection
        }
        // Clamping to at least 1000 ms keeps the 30000f / dur division finite and the time labels
        // meaningful for tracks of unknown or zero length.
        val dur = current.durationMs.coerceAtLeast(1000L)
        // The slider holds fractions of the track; the default covers the first 30 s, so a 180000
        // ms song gives 0..0.1667, while a 20000 ms song gives 1.5, which is capped to 1. It
        // resets when the track changes.
        var range by remember(current.uri) { mutableStateOf(0f..minOf(1f, 30000f / dur)) }
        // busy is not keyed to the track, so a trim in progress keeps the button disabled after
        // switching songs.
        var busy by remember { mutableStateOf(false) }
        var done by remember(current.uri) { mutableStateOf<Uri?>(null) }

        RangeSlider(value = range, onValueChange = { range = it }, valueRange = 0f..1f)
        Text("${fmtClock((range.start * dur).toLong())} → ${fmtClock((range.endInclusive * dur).toLong())}", fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { range = 0f..minOf(1f, 30000f / dur) }) { Text("First 30s") }
            Button(
                onClick = {
                    busy = true; done = null
                    val startMs = (range.start * dur).toLong()
                    val endMs = (range.endInclusive * dur).toLong()
                    scope.launch {
                        // The cut runs on the IO dispatcher and yields the new clip's Uri, or
                        // null, which the toast reports as a failure.
                        done = withContext(Dispatchers.IO) { RingtoneCutter.cut(
                            ctx, Uri.parse(current.uri), current.mime, dur, startMs, endMs, current.title,
                        ) }
                        busy = false
                        toolToast(ctx, if (done != null) "Ringtone created. Find it in Settings → Sound → Ringtone" else "Trim failed")
                    }
                },
                enabled = !busy,
            ) { Text(if (busy) "Trimming…" else "Save as ringtone") }
            // The share button appears only after a successful cut for the current track.
            done?.let { r ->
                Button(onClick = { shareUri(ctx, r) }) { Text("Share…") }
            }
        }
    }
}

// 3) One-tap voice recorder
// Start time of the recording begun from this section, kept so a reopened screen shows the real elapsed time.
private var recorderStartedAt = 0L

/**
 * Shows a single toggle button for recording. Its state is seeded from AudioRecorderTool and
 * recorderStartedAt, so a reopened section continues with the running recording and its elapsed
 * time.
 */
@Composable
fun RecorderSection(onLibraryChanged: () -> Unit) {
    val ctx = LocalContext.current
    val mic = rememberMic()
    var recording by remember { mutableStateOf(AudioRecorderTool.active) }
    var startedAt by remember { mutableStateOf(recorderStartedAt.takeIf { it > 0L } ?: System.currentTimeMillis()) }
    var tick by remember { mutableStateOf(0L) }

    // Updates the clock every 500 ms while recording; changing recording restarts the effect, so
    // the loop ends when it turns false.
    LaunchedEffect(recording) { while (recording) { tick = System.currentTimeMillis(); delay(500) } }

    ToolSection("Audio recorder") {
        Button(
            onClick = {
                if (!mic()) return@Button
                if (recording) {
                    // stop returns the saved path, or null when saving failed.
                    val path = AudioRecorderTool.stop(ctx)
                    recording = false
                                        onLibraryChanged()
                    toolToast(ctx, if (path != null) "Recording saved to your Voice folder" else "Recording failed")
                } else {
                    startedAt = System.currentTimeMillis()
                    recorderStartedAt = startedAt
                    val ok = AudioRecorderTool.start(ctx)
                    // The state follows the tool's own active flag rather than ok, so the button
                    // matches what the recorder actually did.
                    recording = AudioRecorderTool.active
                    if (!ok) toolToast(ctx, "Could not start the microphone")
                }
            },
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(if (recording) 0xFFE53935 else 0xFF3949AB),
            ),
        ) { Text(if (recording) "Stop · ${fmtClock((tick - startedAt).coerceAtLeast(0))}" else "Record voice memo") }
    }
}

// 4) Sleep timer, white/pink/brown noise, binaural beats and a
//    25-minute focus session with pink noise.
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
fun SoundsSection() {
    val ctx = LocalContext.current
    // Names the running soundscape ("white", "pink", "brown" or "binaural"), and the empty string
    // means none; it is seeded from SoundGen so the chips match after reopening.
    var gen by remember { mutableStateOf(SoundGen.current) }
    var beat by remember { mutableStateOf(10f) }
    var focusEnd by remember { mutableStateOf(0L) }
    var now by remember { mutableStateOf(System.currentTimeMillis()) }

    // Keyed on focusEnd: setting it to 0 ends the loop, and a new session replaces the running
    // effect.
    LaunchedEffect(focusEnd) {
        while (focusEnd > 0L) {
            now = System.currentTimeMillis()
            // Once the deadline passes, the timer is cleared, the noise stopped and the chip
            // selection reset before the break toast is shown.
            if (now >= focusEnd) { focusEnd = 0L; SoundGen.stop(); gen = ""; toolToast(ctx, "Focus session done: take a 5-minute break") }
            kotlinx.coroutines.delay(1000)
        }
    }

    ToolSection("Sleep · focus · noise · binaural beats") {
        // Sleep timer
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Chip values are minutes for MusicEngine.setSleepTimer; the Off chip passes 0.
            listOf(15, 30, 45, 60).forEach { m ->
                AssistChip(
                    onClick = { MusicEngine.setSleepTimer(m) },
                    label = { Text("Sleep ${m}m") },
                )
            }
            AssistChip(onClick = { MusicEngine.setSleepTimer(0) }, label = { Text("Off") })
        }

        // Soundscapes: noise colors + binaural beats
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("white", "pink", "brown").forEach { c ->
                FilterChip(
                    selected = gen == c,
                    onClick = {
                        if (gen == c) { SoundGen.stop(); gen = "" } else { SoundGen.start(SoundGen.SCAPES[c]!!); gen = c }
                    },
                    label = { Text(c.replaceFirstChar { it.uppercase() }) },
                )
            }
            FilterChip(
                selected = gen == "binaural",
                onClick = { gen = "binaural"; SoundGen.start(SoundGen.Scape("binaural", beat.toDouble())) },
                label = { Text("Binaural") },
            )
        }
        // Maps the beat to a band label: 3.5 Hz is delta, 10 Hz is alpha and 20 Hz is beta.
        val band = when {
            beat < 4 -> "delta · sleep"
            beat < 8 -> "theta · meditate"
            beat < 13 -> "alpha · relax"
            else -> "beta · focus"
        }
        Text("Beat ${beat.toInt()} Hz ($band). Use headphones.", fontSize = 12.sp)
        // The generator restarts only when a drag ends, and only while binaural is playing, not on
        // every slider change.
        Slider(value = beat, onValueChange = { beat = it }, valueRange = 1f..30f, onValueChangeFinished = {
            if (gen == "binaural") SoundGen.start(SoundGen.Scape("binaural", beat.toDouble()))
        })

        // Focus / Pomodoro
        Button(
            onClick = {
                focusEnd = System.currentTimeMillis() + 25 * 60_000L
                SoundGen.start(SoundGen.Scape("pink", 0.0))
                gen = "pink"
            },
        ) {
            // Remaining whole seconds, clamped at 0: 90500 ms left shows 1:30. Pressing the button
            // again restarts the full 1,500,000 ms.
            val rest = ((focusEnd - now) / 1000).coerceAtLeast(0)
            Text(if (focusEnd > 0) "Focus · ${rest / 60}:${"%02d".format(rest % 60)} left" else "Start 25-min focus session")
        }
    }
}

// 5) Hearing-protection dashboard + adaptive volume (mic-based ambient gain)
@Composable
fun HearingSection() {
    val ctx = LocalContext.current
    val mic = rememberMic()
    // Seeded from AdaptiveVolume so the switch reflects a session that is already running.
    var adaptive by remember { mutableStateOf(AdaptiveVolume.running) }
    var db by remember { mutableStateOf(AdaptiveVolume.lastDb) }
    // Polls the last ambient level once per second while the switch is on.
    LaunchedEffect(adaptive) { while (adaptive) { db = AdaptiveVolume.lastDb; kotlinx.coroutines.delay(1000) } }

    ToolSection("Hearing protection · adaptive volume") {
        // HearingGuard is read during composition, so these figures refresh only when the section
        // recomposes.
        Text("Today: ${HearingGuard.minutesToday(ctx)} min listened, ${HearingGuard.loudMinutesToday(ctx)} min at high volume (warning after 60)", fontSize = 13.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Adaptive volume (mic ambient level)")
                if (adaptive) ToolNote("Ambient ${db.toInt()} dBFS")
            }
            Switch(checked = adaptive, onCheckedChange = { on ->
                if (on) {
                    // Without the grant, the request is started and the switch stays off.
                    if (!mic()) return@Switch
                    // A failed start leaves the switch off and only shows a toast.
                    if (!AdaptiveVolume.start(ctx)) {
                        toolToast(ctx, "Could not start the microphone")
                        return@Switch
                    }
                    adaptive = true
                } else { AdaptiveVolume.stop(); adaptive = false }
            })
        }
    }
}

// 6) Bookmarks & notes per song
@Composable
fun BookmarksSection() {
    val ctx = LocalContext.current
    val current = MusicEngine.state.collectAsState().value.current

    ToolSection("Song bookmarks & notes") {
        if (current == null) {
            ToolNote("Play a song to bookmark moments.")
            return@ToolSection
        }
        val uri = current.uri
        // The bookmark list is reloaded when the track changes; it is held as state so edits below
        // recompose the rows.
        val list = remember(uri) { mutableStateOf(SongMarks.get(ctx, uri)) }
        // The draft note is not keyed to the track and carries over to the next song.
        var note by remember { mutableStateOf("") }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(value = note, onValueChange = { note = it }, modifier = Modifier.weight(1f), label = { Text("Note") }, singleLine = true)
            Spacer(Modifier.width(6.dp))
            Button(onClick = {
                val posSec = MusicEngine.position() / 1000
                SongMarks.add(ctx, uri, posSec, note.ifBlank { "Bookmark at ${fmtClock(posSec * 1000)}" })
                list.value = SongMarks.get(ctx, uri); note = ""
            }) { Text("Bookmark now") }
        }
        list.value.forEach { m ->
            Row(
                Modifier.fillMaxWidth().clickable { MusicEngine.seekTo(m.ms) }.padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Default.Bookmark, null, tint = Color(0xFF7C3AED))
                Spacer(Modifier.width(6.dp))
                Text("${fmtClock(m.ms)}  ${m.note}", modifier = Modifier.weight(1f))
                IconButton(onClick = { SongMarks.remove(ctx, uri, m.ms); list.value = SongMarks.get(ctx, uri) }) {
                    Icon(Icons.Default.Delete, null)
                }
            }
        }
    }
}

// 7) Internet radio: .m3u/.pls playlists resolve to their first stream URL;
//    other URLs are returned unchanged.
internal fun resolveStream(url: String): String {
    // Any failure, such as a malformed URL, a timeout or an HTTP error status that makes
    // inputStream throw, falls back to the original URL.
    return runCatching {
            val lower = url.lowercase()
            // .m3u8 (HLS) is passed through even though it contains ".m3u", and other non-playlist
            // URLs return with no network access.
            if (lower.contains(".m3u8") || (!lower.contains(".m3u") && !lower.contains(".pls"))) return@runCatching url
            // Blocking network I/O; the caller runs this on Dispatchers.IO.
            val text = (URL(url).openConnection() as HttpURLConnection).run {
                connectTimeout = 6000; readTimeout = 6000
                // The finally block closes any error stream and disconnects whether or not the
                // read succeeded.
                try { inputStream.bufferedReader().use { it.readText() } } finally { errorStream?.close(); disconnect() }
            }
            // Case-insensitive and multiline: the first line that starts with an http or https
            // URL, optionally after a .pls "FileN=" prefix, wins, and the URL is captured up to
            // the first whitespace.
            Regex("(?im)^(?:File\\d+=)?(https?://\\S+)").find(text)?.groupValues?.get(1) ?: url
        }.getOrDefault(url)
}

/**
 * Resolves the typed URL off the main thread, then hands the resulting stream to MusicEngine.
 */
@Composable
fun RadioSection() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var url by remember { mutableStateOf("") }

    ToolSection("Radio / internet streams") {
        OutlinedTextField(
            value = url, onValueChange = { url = it }, modifier = Modifier.fillMaxWidth(),
            label = { Text("Stream URL (.mp3, .aac, .m3u, shoutcast…)") },
            singleLine = true,
        )
        Button(
            enabled = url.trim().startsWith("http"),
            onClick = {
                val clean = url.trim()
                scope.launch {
                    val resolved = withContext(Dispatchers.IO) { resolveStream(clean) }
                    // The title is the last path segment, or the whole URL when it ends in a
                    // slash.
                    MusicEngine.playStream(ctx, resolved, resolved.substringAfterLast('/').ifBlank { resolved }, null)
                    toolToast(ctx, "Streaming from $resolved")
                }
            },
        ) { Text("Play stream") }
    }
}

/** Opens the share sheet for a saved clip. */
private fun shareUri(ctx: Context, uri: Uri) {
    // Failures such as no matching activity are swallowed; NEW_TASK lets the chooser start from a
    // non-activity context, and the read grant goes on the inner send intent.
    runCatching {
        ctx.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("audio/*")
            .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Share")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

// State accessors the extracted section handlers (CutterCutClick, RecorderToggleClick, …) call.
internal object CutterState {
    /**
     * Thin accessors with no logic; reads and writes go straight to the MutableState the caller
     * passes in.
     */
    fun madeUri(made: MutableState<Uri?>): Uri? = made.value
    fun setMadeUri(made: MutableState<Uri?>, v: Uri?) { made.value = v }
    fun isBusy(busy: MutableState<Boolean>): Boolean = busy.value
    fun setBusy(busy: MutableState<Boolean>, v: Boolean) { busy.value = v }
}
/**
 * The same pass-through pattern for the adaptive switch, radio URL, recording flag and recorder
 * clock values.
 */
internal fun setAdaptive(adaptive: MutableState<Boolean>, v: Boolean) { adaptive.value = v }
internal fun radioUrl(url: MutableState<String>): String = url.value
internal fun setRadioUrl(url: MutableState<String>, v: String) { url.value = v }
internal fun isRecording(recOn: MutableState<Boolean>): Boolean = recOn.value
internal fun setRecording(recOn: MutableState<Boolean>, v: Boolean) { recOn.value = v }
internal fun recordStart(started: MutableState<Long>): Long = started.value
internal fun setRecordStart(started: MutableState<Long>, v: Long) { started.value = v }
internal fun recordNow(now: MutableState<Long>): Long = now.value
internal fun setRecordNow(now: MutableState<Long>, v: Long) { now.value = v }

/** Cuts the chosen fraction [range] of [cur] into a ringtone through RingtoneCutter. */
internal fun cutClip(ctx: Context, cur: Track, dur: Long, range: MutableState<ClosedFloatingPointRange<Float>>): Uri? =
    RingtoneCutter.cut(ctx, Uri.parse(cur.uri), cur.mime, dur, (range.value.start * dur).toLong(),
        (range.value.endInclusive * dur).toLong(), cur.title)
