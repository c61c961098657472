/*
 * Imports a picked playlist file: reads its text on the IO dispatcher, parses it against the
 * library, saves it and reloads the list.
 */
package com.norletia.pro.music

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads the picked .m3u and registers it as a playlist. */
internal class PlaylistImportAction(
    private val uri: Uri,
    private val ctx: Context,
    private val lib: List<Track>,
    private val playlists: MutableState<List<Playlist>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Takes the text after the last slash, so a segment like "Music/mix.m3u" yields "mix.m3u";
        // a missing segment falls back to "Imported.m3u".
        val name = uri.lastPathSegment?.substringAfterLast('/') ?: "Imported.m3u"
        val text = withContext(Dispatchers.IO) {
            // Any exception or a null stream yields null, which the next step reports as
            // unreadable.
            runCatching { ctx.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() } }.getOrNull()
        }
        if (text == null) { toolToast(ctx, "Could not read file"); return }
        val pl = Playlists.parse(name, text, lib)
        Playlists.upsert(ctx, pl)
        playlists.value = Playlists.all(ctx)
        toolToast(ctx, "Imported \"${pl.name}\": ${pl.entries.size} tracks matched")
    }
}
