/*
 * Reads audio tracks from the device's MediaStore into Track values, and reads one file's tags,
 * embedded artwork or raw ID3v2 block through MediaMetadataRetriever or the content resolver. load
 * returns the whole filtered list in one pass, while fromUri, artwork and readId3 each take a
 * single URI and open and release their own retriever or stream per call. Which columns are
 * requested, and which read permission applies, depend on the running Android version. Failures
 * are caught inside each call and come back as an empty, partial or null result instead of an
 * exception.
 */
package com.norletia.pro.music

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.MediaStore

object MusicLibrary {

    /**
     * API 33 and above use the audio-only media permission; older versions need general external
     * storage read access.
     */
    fun permission(): String =
        if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_AUDIO
        else Manifest.permission.READ_EXTERNAL_STORAGE

    /** Scan MediaStore for audio at least 10s long, newest first, at most 5000 tracks. */
    fun load(ctx: Context): List<Track> {
        val out = ArrayList<Track>()
        val collection: Uri =
            if (Build.VERSION.SDK_INT >= 29) MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
            else MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val proj = mutableListOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.MIME_TYPE,
            MediaStore.Audio.Media.DISPLAY_NAME,
        )
        // RELATIVE_PATH exists only from API 29 and GENRE only from API 30, so each is requested
        // only on versions that have it.
        if (Build.VERSION.SDK_INT >= 29) proj += MediaStore.Audio.Media.RELATIVE_PATH
        proj += MediaStore.Audio.Media.DATE_ADDED
        if (Build.VERSION.SDK_INT >= 30) proj += MediaStore.Audio.AudioColumns.GENRE
        // A failing query or cursor read is swallowed, so callers get whatever tracks were
        // collected before the failure, possibly none.
        runCatching {
            ctx.contentResolver.query(
                collection,
                proj.toTypedArray(),
                "${MediaStore.Audio.Media.DURATION} >= ?",
                arrayOf("10000"),
                "${MediaStore.Audio.Media.DATE_ADDED} DESC",
            )?.use { c ->
                val iId = c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
                val iTitle = c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)
                val iArtist = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)
                val iAlbum = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)
                val iDur = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)
                val iAlbumId = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)
                val iMime = c.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE)
                val iName = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)
                // getColumnIndex returns -1 for a column the cursor lacks, and -1 then makes
                // relPath or genre empty and dateAdded 0.
                val iRel = if (Build.VERSION.SDK_INT >= 29) c.getColumnIndex(MediaStore.Audio.Media.RELATIVE_PATH) else -1
                val iDate = c.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED)
                val iGenre = if (Build.VERSION.SDK_INT >= 30) c.getColumnIndex(MediaStore.Audio.AudioColumns.GENRE) else -1
                // moveToNext runs before the size check, so the loop stops once 5000 tracks are
                // held, keeping the newest ones given the DESC order.
                while (c.moveToNext() && out.size < 5000) {
                    val id = c.getLong(iId)
                    val display = c.getString(iName).orEmpty()
                    val uri = ContentUris.withAppendedId(collection, id).toString()
                    // A blank or missing title falls back to the display name without its
                    // extension, so "song.mp3" gives "song".
                    val title = c.getString(iTitle)?.takeIf { it.isNotBlank() } ?: display.substringBeforeLast('.')
                    var artist = c.getString(iArtist)?.takeIf { it.isNotBlank() && it != "<unknown>" } ?: "Unknown artist"
                    out += Track(
                        uri = uri,
                        title = title,
                        artist = artist,
                        album = c.getString(iAlbum).orEmpty(),
                        durationMs = c.getLong(iDur),
                        albumId = c.getLong(iAlbumId),
                        relPath = if (iRel < 0) "" else c.getString(iRel).orEmpty(),
                        mime = c.getString(iMime).orEmpty(),
                        dateAdded = if (iDate >= 0) c.getLong(iDate) else 0L,
                        genre = if (iGenre < 0) "" else c.getString(iGenre).orEmpty(),
                    )
                }
            }
        }
        return out
    }

    /**
     * Build a Track from an audio URI: reads the tags it can, falls back to the given title,
     * then to the file name.
     */
    fun fromUri(ctx: Context, uri: Uri, fallbackTitle: String = ""): Track {
        // These stay null or 0 when the retriever throws, leaving the fallbacks below to fill in.
        var title: String? = null; var artist: String? = null; var durMs = 0L
        runCatching {
            val mmr = MediaMetadataRetriever()
            try {
                mmr.setDataSource(ctx, uri)
                title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
                artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                durMs = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            } finally {
                runCatching { mmr.release() }
            }
        }
        // The order of fallbacks is tag title, then fallbackTitle, then the URI's last segment
        // without extension, then "Audio".
        if (title.isNullOrBlank()) title = fallbackTitle.ifBlank {
            uri.lastPathSegment?.substringAfterLast('/')?.substringBeforeLast('.') ?: "Audio"
        }
        return Track(
            uri = uri.toString(), title = title!!, artist = artist.takeIf { !it.isNullOrBlank() } ?: "Unknown artist",
            durationMs = durMs,
        )
    }

    /** Downsampled embedded artwork of the audio at [uri], or null. Never throws. */
    fun artwork(ctx: Context, uri: String, maxPx: Int = 720): Bitmap? = runCatching {
        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(ctx, Uri.parse(uri))
            // This return leaves artwork directly with null, and the finally block still releases
            // the retriever.
            val bytes = mmr.embeddedPicture ?: return null
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            var s = 1
            // Halves until the next halving would drop both sides below maxPx; a 3000-pixel width
            // with maxPx 720 gives s = 4, decoding about 750 pixels wide.
            while (bounds.outWidth / (s * 2) >= maxPx || bounds.outHeight / (s * 2) >= maxPx) s *= 2
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = s })
        } finally {
            runCatching { mmr.release() }
        }
    }.getOrNull()

    /** The leading ID3v2 tag block (header + body) of the audio at [uri], or null. Never throws. */
    fun readId3(ctx: Context, uri: String): ByteArray? = runCatching {
        ctx.contentResolver.openInputStream(Uri.parse(uri))?.use { ins ->
            val hdr = ByteArray(10)
            var n = 0
            // A single read may return fewer bytes than asked, so the loop keeps reading until 10
            // bytes are in or the stream ends.
            while (n < 10) { val r = ins.read(hdr, n, 10 - n); if (r < 0) break; n += r }
            val total = Lyrics.id3Length(hdr)
            // Lengths of 10 or less, or above 8 MiB, return null before any large buffer is
            // allocated.
            if (total <= 10 || total > 8 * 1024 * 1024) return@runCatching null
            val out = ByteArray(total)
            hdr.copyInto(out, 0)
            var got = 10
            while (got < total) { val r = ins.read(out, got, total - got); if (r < 0) break; got += r }
            // If the stream ends early, only the bytes actually read are returned.
            if (got < total) out.copyOf(got) else out
        }
    }.getOrNull()
}
