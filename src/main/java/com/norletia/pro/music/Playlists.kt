/*
 * Keeps named playlists as a JSON array in toolPrefs, turns M3U, PLS and CUE text into playlists,
 * writes them back out as M3U, and starts playback through MusicEngine. Every edit reads the whole
 * stored list with all, changes it and writes all of it back with save, so the playlist name is
 * the only key. Entries hold a URI, a title and a start offset; a non-negative offset marks a
 * position inside one CUE audio file. Parsers and playback resolve entries against the library by
 * exact URI, and http entries become stream tracks when no library track matches.
 */
package com.norletia.pro.music

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject

/* ── PLAYLISTS ────────────────────────────────────────────────────
   Stored as JSON in toolPrefs under "playlists" key.
   Import: parse M3U / PLS / CUE text.
   Export: write flat .m3u. */

object Playlists {

    /**
     * Any parse failure yields an empty list, so corrupt storage reads as no playlists. A missing
     * start offset reads as -1, which marks an ordinary entry.
     */
    fun all(ctx: Context): List<Playlist> {
        return try {
            val arr = JSONArray(toolPrefs(ctx).getString("playlists", "[]"))
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                val ea = o.getJSONArray("")
                Playlist(o.getString(""), (0 until ea.length()).map { j ->
                    val e = ea.getJSONObject(j)
                    PlEntry(e.getString(""), e.optString(""), e.optLong("", -1L))
                })
            }
        } catch (_: Throwable) { emptyList() }
    }

    /**
     * Rebuilds the full array and replaces the stored string, so the list passed in becomes the
     * complete stored set; apply() writes asynchronously.
     */
    fun save(ctx: Context, list: List<Playlist>) {
        val a = JSONArray()
        list.forEach { p ->
            val ea = JSONArray()
            p.entries.forEach {
                ea.put(JSONObject().put("", it.uri).put("", it.title).put("", it.startMs))
            }
            a.put(JSONObject().put("", p.name).put("", ea))
        }
        toolPrefs(ctx).edit().putString("playlists", a.toString()).apply()
    }

    fun upsert(ctx: Context, p: Playlist) {
        // Dropping any same-named playlist before appending keeps names unique; an updated
        // playlist moves to the end of the order.
        save(ctx, all(ctx).filter { it.name != p.name } + p)
    }

    fun delete(ctx: Context, name: String) = save(ctx, all(ctx).filter { it.name != name })

    /** Adds [uri] to the playlist [name], creating the list when it does not exist yet. */
    fun add(ctx: Context, name: String, uri: String?) {
        // A blank name is ignored; a null or blank uri still creates or re-saves the empty
        // playlist.
        if (name.isBlank()) return
        val p = all(ctx).firstOrNull { it.name == name } ?: Playlist(name, emptyList())
        upsert(ctx, if (uri.isNullOrBlank()) p else p.copy(entries = p.entries + PlEntry(uri)))
    }

    fun remove(ctx: Context, name: String) = delete(ctx, name)

    fun removeEntry(ctx: Context, name: String, i: Int) {
        val p = all(ctx).firstOrNull { it.name == name } ?: return
        // An out-of-range index leaves storage untouched.
        if (i in p.entries.indices) upsert(ctx, p.copy(entries = p.entries.filterIndexed { j, _ -> j != i }))
    }

    /** The entries found in [lib] (or streams), as tracks plus the matching entries. */
    fun resolve(p: Playlist, lib: List<Track>): Pair<List<Track>, List<PlEntry>> {
        // Entries with neither a library match nor an http URI are dropped, so both returned lists
        // keep the same length and aligned indexes.
        val pairs = p.entries.mapNotNull { en ->
            (lib.firstOrNull { it.uri == en.uri }
                ?: if (en.uri.startsWith("http")) Track(en.uri, en.title.ifBlank { en.uri }, "Stream") else null)
                ?.let { it to en }
        }
        return pairs.map { it.first } to pairs.map { it.second }
    }

    /* ── Matching: filesystem path/title text → library Track ─── */
    fun match(lib: List<Track>, line: String, hint: String): Track? {
        val raw = line.trim()
        lib.firstOrNull { it.uri == raw }?.let { return it }   // exact URI
        // Strips the folder and extension from either separator style, e.g. "C:\Music\Song.mp3"
        // becomes "song".
        val base = raw.substringAfterLast('/').substringAfterLast('\\')
            .substringBeforeLast('.').lowercase()
        val h = hint.lowercase()
        // best: exact title equal to filename
        lib.firstOrNull { it.title.lowercase() == base }?.let { return it }
        lib.firstOrNull { h.isNotBlank() && h.contains(it.title.lowercase()) &&
            (it.artist.isBlank() || h.contains(it.artist.lowercase())) }?.let { return it }
        // The length guard stops titles of three or fewer characters from matching inside any
        // filename.
        lib.firstOrNull { base.contains(it.title.lowercase()) && it.title.length > 3 }?.let { return it }
        return null
    }

    /* ── Parsers ──────────────────────────────────────────────── */
    fun parse(name: String, text: String, lib: List<Track>): Playlist {
        val n = name.lowercase()
        val entries = ArrayList<PlEntry>()
        when {
            n.endsWith("") || text.trimStart().startsWith("[playlist]", true) -> {
                // PLS: FileN=path, TitleN=title
                val files = Regex("""(?im)^File(\d+)=(.+)$""").findAll(text)
                    .map { it.groupValues[1] to it.groupValues[2].trim() }.toMap()
                val titles = Regex("""(?im)^Title(\d+)=(.+)$""").findAll(text)
                    .map { it.groupValues[1] to it.groupValues[2].trim() }.toMap()
                // Keys sort by their number, so File10 follows File2; a key that is not a number
                // sorts as 0.
                files.toSortedMap(compareBy { it.toIntOrNull() ?: 0 }).forEach { (k, path) ->
                    val t = titles[k].orEmpty()
                    when {
                        // http paths are kept as streams without a library lookup; other paths are
                        // dropped unless match finds a track.
                        path.startsWith("http") -> entries += PlEntry(path, t.ifBlank { path })
                        else -> match(lib, path, t)?.let { entries += PlEntry(it.uri, it.title) }
                    }
                }
            }
            n.endsWith("") || text.contains("INDEX 01") -> {
                // CUE: one entry per TRACK, starting at its INDEX 01 timestamp
                val audio = Regex("").find(text)?.groupValues?.get(1).orEmpty()
                val track = match(lib, audio, "")
                // Performer and title are cleared at each TRACK so one track's text does not carry
                // into the next.
                var perf = ""; var ttl = ""
                text.lines().forEach { raw ->
                    val l = raw.trim()
                    when {
                        l.startsWith("TRACK", true) -> { perf = ""; ttl = "" }
                        l.startsWith("TITLE", true) -> ttl = l.substringAfter(' ').trim(*charArrayOf())
                        l.startsWith("PERFORMER", true) -> perf = l.substringAfter(' ').trim(*charArrayOf())
                        l.startsWith("INDEX 01", true) -> {
                            // The timestamp is minutes:seconds:frames at 75 frames per second;
                            // e.g. 03:20:45 gives 180000 + 20000 + 600 = 200600 ms.
                            val parts = l.substringAfter("01").trim().split(":").mapNotNull { it.toIntOrNull() }
                            // Without a matched audio file no CUE entries are produced.
                            if (parts.size == 3 && track != null) {
                                val ms = parts[0]*60000L + parts[1]*1000L + parts[2]*1000L/75
                                entries += PlEntry(track.uri, listOf(perf, ttl).filter{it.isNotBlank()}.joinToString(" - ").ifBlank { "Track ${entries.size+1}" }, ms)
                            }
                        }
                    }
                }
            }
            else -> {
                // M3U / M3U8: path lines, #EXTINF title before them
                var pending = ""
                text.lines().forEach { raw ->
                    val l = raw.trim()
                    when {
                        l.isEmpty() -> {}
                        // The #EXTINF text after the first comma becomes the title for the next
                        // path line only, and it is cleared once that line is handled.
                        l.startsWith("#EXTINF", true) -> pending = l.substringAfter(',', "")
                        l.startsWith("#") -> {}     // other # directives
                        l.startsWith("http") -> { entries += PlEntry(l, pending.ifBlank { l }); pending = "" }
                        else -> { match(lib, l, pending)?.let { entries += PlEntry(it.uri, it.title) }; pending = "" }
                    }
                }
            }
        }
        // The playlist is named after the file without its extension, falling back to "Imported".
        return Playlist(name.substringBeforeLast('.').ifBlank { "Imported" }, entries)
    }

    /* ── Export .m3u ──────────────────────────────────────────── */
    fun toM3u(p: Playlist, lib: List<Track>): String = buildString {
        appendLine(""); appendLine("#PLAYLIST:${p.name}")
        p.entries.forEach { e ->
            val t = lib.firstOrNull { it.uri == e.uri }
            // Entries not found in the library get duration 0 and the stored title.
            val dur = (t?.durationMs ?: 0L) / 1000
            appendLine("#EXTINF:$dur,${t?.artist ?: ""} - ${t?.title ?: e.title}")
            appendLine(e.uri)
        }
    }

    /* ── Play whole list, optionally auto-seeking (CUE tracks) ── */
    fun play(ctx: Context, p: Playlist, lib: List<Track>, at: Int) {
        val e = p.entries.getOrNull(at) ?: return
        val cueStart = e.startMs
        // A non-negative start offset marks a CUE entry, which plays alone and then seeks instead
        // of queuing the whole list.
        if (cueStart >= 0) {
            // CUE track: play just this file, seek to its INDEX
            val tk = lib.firstOrNull { it.uri == e.uri } ?: return
            MusicEngine.playQueue(ctx, listOf(tk), 0)
            // The seek is posted 500 ms later on the main thread so it runs after playQueue has
            // begun.
            Handler(Looper.getMainLooper())
                .postDelayed({ MusicEngine.seekTo(e.startMs) }, 500)
            return
        }
        val track = { en: PlEntry -> lib.firstOrNull { it.uri == en.uri }
            ?: if (en.uri.startsWith("http")) Track(en.uri, en.title.ifBlank { en.uri }, "Stream") else null }
        val queue = p.entries.mapNotNull(track)
        // The start index counts only resolvable entries before at, because unresolved ones are
        // left out of the queue; e.g. entries [A, missing, B] with at = 2 give queue [A, B] and
        // start 1.
        val start = p.entries.take(at).count { track(it) != null }
        // An empty queue plays nothing, and coerceIn keeps start inside the queue.
        if (queue.isNotEmpty()) MusicEngine.playQueue(ctx, queue, start.coerceIn(0, queue.size - 1))
    }
}
