/*
 * Builds a full-screen tools page as a fixed header above a scrolling column of card sections, and
 * each section reads the current song from MusicEngine.state. The library list comes in from the
 * caller and is passed down to the sections. Actions that change stored tags call onLibraryChanged
 * so the caller can reload. The playlist section keeps its own snapshot of Playlists.all and
 * reassigns it after every change. The tag editor writes straight to the media store; if that
 * throws, it asks the user for write access and then runs the same write again.
 */
package com.norletia.pro.music

import android.provider.MediaStore
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.IosShare
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.ui.glass.Icon
import kotlinx.coroutines.launch

@Composable
fun MusicToolsScreen(
    lib: List<Track>,
    onLibraryChanged: () -> Unit,
    onCarMode: () -> Unit,
    onClose: () -> Unit,
) {
    // Sends the system back gesture to onClose, so it does the same as the arrow in the header.
    BackHandler { onClose() }
    Column(
        Modifier.fillMaxSize().background(Color(0xFFEAF1FB)).statusBarsPadding().navigationBarsPadding()
    ) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
            Text("NorleTia Music Pro · Tools", fontWeight = FontWeight.Bold, fontSize = 19.sp,
                modifier = Modifier.weight(1f))
        }
        // Only this inner column scrolls, so the header row stays in place; verticalScroll
        // composes every section at once, not only the visible ones.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 30.dp)
        ) {
            PlaylistsSection(lib)
            QueueSection(lib)
            TagEditorSection(onLibraryChanged)
            CleanupSection(lib, onLibraryChanged)
            CutterSection()
            RecorderSection(onLibraryChanged)
            SoundsSection()
            HearingSection()
            BookmarksSection()
            RadioSection()
            ToolSection("Car mode") {
                Button(onClick = onCarMode) { Text("Open car mode") }
            }
        }
    }
}

// ---------- shared chrome ----------

@Composable
fun ToolSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The content lambda runs in ColumnScope under the bold title, so callers can place their rows
    // straight into the card's column.
    Card(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xF7FFFFFF))
    ) {
        Column(Modifier.padding(14.dp)) {
            Text(title, fontWeight = FontWeight.Bold, fontSize = 16.sp, color = Color(0xFF0A1F3D))
            Spacer(Modifier.height(6.dp))
            content()
        }
    }
}

/**
 * Small grey text used for hints and status lines inside a ToolSection.
 */
@Composable
fun ToolNote(s: String) = Text(s, fontSize = 12.sp, color = Color(0xFF5B6B85))

// ---------- playlists (m3u / m3u8 / pls / cue) ----------

@Composable
private fun PlaylistsSection(library: List<Track>) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val st by MusicEngine.state.collectAsState()
    // The remember block reads the snapshot only on first composition and never refreshes it on
    // its own, so each add, remove or import below assigns the result back to lists.
    val listsState = remember { mutableStateOf(Playlists.all(ctx)) }
    var lists by listsState
    // Holds the playlist chosen for export while the document picker is open, because the
    // CreateDocument callback only receives the target URI.
    var exportLater by remember { mutableStateOf<Playlist?>(null) }
    var newName by remember { mutableStateOf("") }

    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) scope.launch {
            // The import runs in the composition's coroutine scope; it gets the current lists, and
            // its result replaces them.
            PlaylistImportAction(uri, ctx, library, listsState)(this)
        }
    }
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("audio/x-mpegurl")
    ) { uri ->
        val pl = exportLater; exportLater = null
        if (uri != null && pl != null) runCatching {
            ctx.contentResolver.openOutputStream(uri)?.use {
                // The M3U text is written as UTF-8 bytes, which is Kotlin's default for
                // toByteArray; any exception raised while opening or writing the stream ends in
                // the failure toast.
                it.write(Playlists.toM3u(pl, library).toByteArray())
            }
            toolToast(ctx, "Exported ${pl.name}")
        }.onFailure { toolToast(ctx, "Export failed: ${it.message}") }
    }

    ToolSection("Playlists (m3u · m3u8 · pls · cue)") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(newName, { newName = it }, singleLine = true,
                label = { Text("New playlist") }, modifier = Modifier.weight(1f))
            Spacer(Modifier.width(6.dp))
            // Trimmed empty names are ignored; the new playlist starts with the playing song's
            // uri, or null when nothing is playing, and the field is cleared after creation.
            Button(onClick = {
                val n = newName.trim(); if (n.isEmpty()) return@Button
                Playlists.add(ctx, n, st.current?.uri); lists = Playlists.all(ctx); newName = ""
            }) { Text("Create") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(onClick = {
                importLauncher.launch(arrayOf("audio/x-mpegurl", "audio/x-scpls", "audio/cue", "*/*"))
            }) { Text("Import m3u/pls/cue") }
            // This button appears only while a song is current, and it names the new playlist
            // after that song's title.
            st.current?.let { cur ->
                OutlinedButton(onClick = {
                    Playlists.add(ctx, cur.title, cur.uri); lists = Playlists.all(ctx)
                }) {
                    Text("Playlist from this song")
                }
            }
        }
        lists.forEach { pl ->
            var open by remember(pl.name) { mutableStateOf(false) }
            Row(Modifier.fillMaxWidth().clickable { open = !open }.padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.AutoMirrored.Filled.QueueMusic, null)
                Spacer(Modifier.width(8.dp))
                Text("${pl.name} (${pl.entries.size})", modifier = Modifier.weight(1f))
                // resolve matches the playlist against the library and returns tracks plus
                // entries; playback starts at index 0, and an empty match only shows a toast.
                IconButton(onClick = {
                    val (tracks, ents) = Playlists.resolve(pl, library)
                    if (tracks.isEmpty()) toolToast(ctx, "No tracks found for ${pl.name}")
                    else MusicEngine.play(ctx, tracks, 0, playEnts = ents)
                }) { Icon(Icons.Default.PlayArrow, null) }
                // The playlist name becomes the suggested file name, for example "Road trip.m3u".
                IconButton(onClick = { exportLater = pl; exportLauncher.launch("${pl.name}.m3u") }) {
                    Icon(Icons.Default.IosShare, null)
                }
                IconButton(onClick = { Playlists.remove(ctx, pl.name); lists = Playlists.all(ctx) }) {
                    Icon(Icons.Default.Delete, null)
                }
            }
            if (open) pl.entries.forEachIndexed { i, e ->
                Row(Modifier.fillMaxWidth().clickable {
                    val (tracks, ents) = Playlists.resolve(pl, library)
                    // Tapping an entry finds the resolved track with the same uri and the same
                    // occurrence count. An entry missing from the library gives -1 and nothing
                    // plays. If an entry's uri appears twice, playback jumps to the matching copy.
                    val k = pl.entries.take(i).count { it.uri == e.uri }
                    val idx = tracks.indices.filter { t -> tracks[t].uri == e.uri }.getOrElse(k) { -1 }
                    if (idx >= 0) MusicEngine.play(ctx, tracks, idx, playEnts = ents)
                }.padding(start = 30.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Rows are numbered from 1. A blank title falls back to the last 30 characters
                    // of the uri. A non-negative startMs, such as a cue offset, adds "@" and the
                    // formatted time.
                    Text("${i + 1}. ${e.title.ifBlank { e.uri.takeLast(30) }}" +
                        (if (e.startMs >= 0) "  @${fmtClock(e.startMs)}" else ""),
                        modifier = Modifier.weight(1f), fontSize = 13.sp)
                    // Removes the entry by its position i in the named playlist, then reloads the
                    // lists so the numbering moves up.
                    IconButton(onClick = {
                        Playlists.removeEntry(ctx, pl.name, i); lists = Playlists.all(ctx)
                    }) { Icon(Icons.Default.Close, null) }
                }
            }
        }
    }
}

// ---------- dynamic queue + replay gain ----------

@Composable
private fun QueueSection(library: List<Track>) {
    val ctx = LocalContext.current
    val st by MusicEngine.state.collectAsState()
    val cur = st.current
    var gainOn by remember { mutableStateOf(ReplayGain.enabled(ctx)) }
    ToolSection("Dynamic queue · replay gain") {
        ToolNote("Gapless playback is built in. Add more songs to the end of the queue:")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The new queue is the current song followed by the library shuffled, minus every
            // track with the current uri. With 50 tracks and one playing, the toast reports 49.
            Button(enabled = cur != null, onClick = {
                cur ?: return@Button
                val rest = library.filter { it.uri != cur.uri }.shuffled()
                MusicEngine.setQueue(listOf(cur) + rest)
                MusicEngine.toggleShuffle(ctx, true)
                toolToast(ctx, "Shuffled ${rest.size} added songs after this one")
            }) { Text("Add & shuffle after this song") }
            // This button is enabled only while a song is current, but it plays the whole library
            // shuffled from index 0; an empty library does nothing.
            OutlinedButton(enabled = cur != null, onClick = {
                if (library.isNotEmpty()) MusicEngine.play(ctx, library.shuffled(), 0)
            }) { Text("Shuffle all") }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Replay gain (from file tags)", modifier = Modifier.weight(1f))
            // The local flag and the stored setting change together, so the note below shows or
            // hides at once.
            Switch(checked = gainOn, onCheckedChange = { gainOn = it; ReplayGain.setEnabled(ctx, it) })
        }
        if (cur != null && gainOn) {
            // The gain value is cached per uri so the file's tags are not read again on every
            // recomposition; null means the file has no such tag.
            val db = remember(cur.uri) { ReplayGain.readDb(ctx, cur.uri) }
            ToolNote(if (db == null) "This file has no REPLAYGAIN tag." else "Track gain $db dB applied.")
        }
    }
}

// ---------- tag editor ----------

@Composable
private fun TagEditorSection(onLibraryChanged: () -> Unit) {
    val ctx = LocalContext.current
    val st by MusicEngine.state.collectAsState()
    val cur = st.current
    // Holds the write to run again once the user answers the consent prompt.
    var pendingWrite by remember { mutableStateOf<(() -> Unit)?>(null) }
    // Retries the pending MediaStore write once the user has granted access
    val consent = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { if (it.resultCode == android.app.Activity.RESULT_OK) pendingWrite?.invoke()
        // The callback clears the pending write and calls onLibraryChanged whether access was
        // granted or refused.
        pendingWrite = null; onLibraryChanged() }
    ToolSection("Tag editor") {
        val track = cur
        if (track == null || !track.uri.startsWith("content://media")) {
            ToolNote("Play a song from your library to edit its tags.")
            return@ToolSection
        }
        // The fields are remembered per uri, so when the song changes they reset to the new
        // track's values.
        var title by remember(track.uri) { mutableStateOf(track.title) }
        var artist by remember(track.uri) { mutableStateOf(track.artist) }
        var album by remember(track.uri) { mutableStateOf(track.album) }
        OutlinedTextField(title, { title = it }, singleLine = true, label = { Text("Title") },
            modifier = Modifier.fillMaxWidth())
        OutlinedTextField(artist, { artist = it }, singleLine = true, label = { Text("Artist") },
            modifier = Modifier.fillMaxWidth())
        OutlinedTextField(album, { album = it }, singleLine = true, label = { Text("Album") },
            modifier = Modifier.fillMaxWidth())
        Button(onClick = {
            val edits = buildMap {
                if (title != track.title) put(MediaStore.Audio.Media.TITLE, title)
                if (artist != track.artist) put(MediaStore.Audio.Media.ARTIST, artist)
                if (album != track.album) put(MediaStore.Audio.Media.ALBUM, album)
            }
            if (edits.isEmpty()) return@Button
            fun apply() {
                runCatching {
                    // Each column gets its own update call. If a later call throws, earlier
                    // columns may already be saved, and the retry writes all of them again.
                    edits.forEach {
                        val cv = android.content.ContentValues().apply { put(it.key, it.value) }
                        ctx.contentResolver.update(android.net.Uri.parse(track.uri), cv, null, null)
                    }
                    toolToast(ctx, "Tags updated"); onLibraryChanged()
                }.onFailure {
                    // Builds the system prompt that asks for write access to this one uri.
                    val intent = MediaStore.createWriteRequest(
                        ctx.contentResolver, listOf(android.net.Uri.parse(track.uri))).intentSender
                    // Storing ::apply lets the consent callback run the same edits, which were
                    // captured in the closure, again.
                    pendingWrite = ::apply
                    consent.launch(IntentSenderRequest.Builder(intent).build())
                }
            }
            apply()
        }) { Text("Save tags") }
        ToolNote("Updates the Android media library entry, so every music app shows the new tags.")
    }
}
