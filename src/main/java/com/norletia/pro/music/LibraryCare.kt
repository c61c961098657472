package com.norletia.pro.music

import android.app.RecoverableSecurityException
import android.content.ContentValues
import android.content.Context
import android.content.IntentSender
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Library care — duplicate detection, missing-metadata audit, cover
 * auto-fetch, and consent-gated tag edits and deletes. Writes that need
 * user consent return an IntentSender for the host to launch.
 */
object LibraryCare {

    // ---- Duplicates ----
    /** Groups of likely-duplicate tracks (same normalized title+artist,
     *  same 3 s duration bucket). Only groups of 2+ are returned. */
    fun duplicates(lib: List<Track>): List<List<Track>> =
        lib.groupBy { t ->
            "${t.title.trim().lowercase()}|${t.artist.trim().lowercase()}|${t.durationMs / 3000}"
        }.values.filter { it.size > 1 }

    // ---- Metadata audit ----
    /** Tracks with a blank or "unknown" artist or album. */
    fun missingTags(lib: List<Track>): List<Track> = lib.filter {
        // Matches "unknown" anywhere, in any case, so "<unknown>" counts.
        it.artist.isBlank() || it.artist.contains("unknown", ignoreCase = true) ||
            it.album.isBlank() || it.album.contains("unknown", ignoreCase = true)
    }

    // ---- Cover auto-fetch ----
    /** Tracks with no cover override, no art URL and no album id. */
    fun missingCovers(ctx: Context, lib: List<Track>): List<Track> =
        lib.filter { coverOverride(ctx, it.uri) == null && it.artUrl.isBlank() && it.albumId <= 0L }

    /**
     * The key is "art_" plus the URI hash, the same key fetchCover writes.
     */
    fun coverOverride(ctx: Context, uri: String): String? =
        toolPrefs(ctx).getString("art_${uri.hashCode()}", null)

    /** Apply remembered art overrides over the loaded library. */
    fun withCovers(ctx: Context, lib: List<Track>): List<Track> = lib.map { t ->
        val art = coverOverride(ctx, t.uri)
        if (art != null) t.copy(artUrl = art) else t
    }

    /** Look up a cover via iTunes' free search (no key) and remember it per
     *  track. Returns the artwork URL, or null if not found / blocked. */
    fun fetchCover(ctx: Context, t: Track): String? = runCatching {
        // Drops the "<unknown>" placeholder so it is not sent as a search term.
        val slug = "${t.artist} ${t.title}".replace("<unknown>", "").trim()
        val u = URL("https://itunes.apple.com/search?term=${
            URLEncoder.encode(slug, "UTF-8")}&entity=song&limit=1")
        val conn = (u.openConnection() as HttpURLConnection).apply {
            // Six-second timeouts. Any failure, including an error status when reading
            // inputStream, ends in null through runCatching.
            connectTimeout = 6000; readTimeout = 6000 }
        val json = try {
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.errorStream?.close(); conn.disconnect()
        }
        // Only the first result is used; a missing array or field gives "".
        val art = JSONObject(json).optJSONArray("results")
            ?.optJSONObject(0)?.optString("artworkUrl100").orEmpty()
        if (art.isBlank()) null
        else art.replace("100x100", "600x600").also {
            // Only found covers are stored, so misses are looked up again next time.
            toolPrefs(ctx).edit().putString("art_${t.uri.hashCode()}", it).apply()
        }
    }.getOrNull()

    // ---- Consent-gated writes ----
    /**
     * Write tags. Returns null when the update succeeded, otherwise a consent
     * IntentSender to launch (createWriteRequest on Android 11+, the
     * RecoverableSecurityException action on Android 10).
     */
    fun updateTags(ctx: Context, uri: String, title: String, artist: String, album: String): IntentSender? {
        val target = Uri.parse(uri)
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.TITLE, title)
            put(MediaStore.Audio.Media.ARTIST, artist)
            put(MediaStore.Audio.Media.ALBUM, album)
        }
        return try {
            // The returned row count is ignored; any call that does not throw counts as success.
            ctx.contentResolver.update(target, values, null, null)
            null
        } catch (e: SecurityException) {
            when {
                // On Android 11+ a write request is built for this URI whatever the exception
                // type.
                Build.VERSION.SDK_INT >= 30 ->
                    MediaStore.createWriteRequest(
                        ctx.contentResolver, listOf(target)).intentSender
                // On Android 10 only a RecoverableSecurityException carries a consent action;
                // anything else is rethrown.
                Build.VERSION.SDK_INT >= 29 &&
                    e is RecoverableSecurityException ->
                    e.userAction.actionIntent.intentSender
                else -> throw e
            }
        }
    }

    /**
     * Build a consent IntentSender to delete the given tracks from the device
     * (Android 11+). Returns null on older versions.
     */
    fun deleteRequest(ctx: Context, uris: List<String>): IntentSender? =
        if (Build.VERSION.SDK_INT >= 30) {
            // All URIs go into one consent request.
            MediaStore.createDeleteRequest(
                ctx.contentResolver, uris.map { Uri.parse(it) }).intentSender
        } else null
}
