/*
 * Keeps the phone's side of a link to a PC file server reached over plain HTTP on the loopback
 * address. A port and key handed over through onLink, optionally persisted and later restored by
 * load, live in Compose state, so UI that reads port, key, pcName or linked recomposes when they
 * change. Each network call checks linked first, opens a connection through open, which sends the
 * key as a header, and turns non-200 codes into worded PcError messages via statusText. hello and
 * list fetch JSON that parseRoots and parseList turn into Root and Listing values, while download
 * and upload stream bytes through copy, which reports throttled progress. uploadToDir wraps upload
 * so callers get a Sent result instead of an exception.
 */
package com.norletia.pro.aviando

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.runtime.mutableStateOf
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * PC file link, client side: browses, streams, downloads from and uploads to the PC
 * over HTTP on 127.0.0.1:port, using the port+key the PC hands over (onLink below).
 */
object PcLink {

    const val ACTION = "com.norletia.pro.PC_LINK"

    /** Shown whenever the PC can't be reached. */
    const val NOT_CONNECTED =
        "PC not connected — open NxT PrO on the PC and turn on AviAndo or Mirror (USB / Wireless debugging)."

    // ---- live link state (Compose-observable) ----
    private val portState = mutableStateOf(0)
    private val keyState = mutableStateOf("")
    private val pcNameState = mutableStateOf("")
    /**
     * The setters are private, so within this object only onLink and load change the link.
     */
    var port: Int
        get() = portState.value
        private set(v) { portState.value = v }
    var key: String
        get() = keyState.value
        private set(v) { keyState.value = v }
    var pcName: String
        get() = pcNameState.value
        private set(v) { pcNameState.value = v }
    /**
     * Same bar onLink applies: port 5000 with a 15-character key counts as unlinked. load does not
     * check the stored values, so a restored link also has to pass here.
     */
    val linked: Boolean get() = port > 0 && key.length >= 16

    /** Whether the picker window is open. */
    private val windowOpenState = mutableStateOf(false)
    var windowOpen: Boolean
        get() = windowOpenState.value
        set(v) { windowOpenState.value = v }

    /**
     * Set before the preferences are read, so a failed restore is not retried later in the
     * process.
     */
    private var loaded = false

    /** Takes the link the PC handed over. Port 0, a key shorter than 16 chars or
      * "none" count as "no link" and clear the current one. */
    fun onLink(port: Int, key: String?, name: String?, ctx: Context? = null) {
        // A null key becomes "" and so fails the length check below.
        val k = key.orEmpty()
        // Clearing resets port and key but leaves pcName as it was.
        if (port <= 0 || k.length < 16 || k == "none") {
            this.port = 0
            this.key = ""
        } else {
            this.port = port
            this.key = k
            pcName = name.orEmpty().take(40)
        } // persisted whenever a context is given (load() restores it)
        // A failed preferences write is swallowed, and the in-memory link stays in place either
        // way.
        if (ctx != null) runCatching {
            ctx.getSharedPreferences("pclink", Context.MODE_PRIVATE).edit()
                .putInt("port", this.port).putString("k", this.key)
                .putString("name", pcName).apply()
        }
    }

    /** Restores the remembered link once per process, if none is set yet. */
    fun load(ctx: Context) {
        if (loaded) return
        loaded = true
        runCatching {
            val sp = ctx.getSharedPreferences("pclink", Context.MODE_PRIVATE)
            // Restores only when no port is set yet, so a link already received through onLink in
            // this process takes precedence over the stored one.
            if (port == 0) {
                port = sp.getInt("port", 0)
                key = sp.getString("k", "").orEmpty()
                pcName = sp.getString("name", "").orEmpty()
            }
        }
    }

    // ---- protocol bits (pure) ----

    fun enc(s: String): String =
        java.net.URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    fun base(port: Int): String = "http://127.0.0.1:$port"

    /**
     * The URL encoder writes spaces as '+', so enc rewrites them to %20. The list and put URLs
     * carry no key because open adds it as a header. getUrl puts the key in the query, so a stream
     * URL works on its own without that header.
     */
    fun listUrl(port: Int, dir: String) = "${base(port)}/pc/list?dir=${enc(dir)}"
    fun getUrl(port: Int, key: String, path: String) =
        "${base(port)}/pc/get?path=${enc(path)}&k=${enc(key)}"
    fun putUrl(port: Int, dir: String, name: String) =
        "${base(port)}/pc/put?dir=${enc(dir)}&name=${enc(name)}"

    /**
     * substringBefore returns the whole string when there is no ':', so "/home" yields "/home".
     */
    data class Root(val label: String, val path: String, val total: Long = 0L, val free: Long = 0L) {
        /** Drive letter of a Windows root ("C:\\" → "C"), else the path. */
        val letter: String get() = path.substringBefore(':')
    }
    data class Item(val name: String, val path: String, val dir: Boolean, val size: Long, val mtime: Long)
    /**
     * Picks a backslash when the folder contains one or has no '/' at all (for example "" or
     * "C:"). Otherwise it picks '/'.
     */
    data class Listing(val dir: String, val up: String, val items: List<Item>) {
        /** The PC's path separator, as the folder path shows it. */
        val sep: String get() = if ('\\' in dir || '/' !in dir) "\\" else "/"
    }

    /** Result of one upload: ok, or the worded error. */
    class Sent(val ok: Boolean, val error: String?)

    /** A failure already worded for the user (the no-PC line, or a worded PC error). */
    class PcError(msg: String) : Exception(msg)

    /**
     * Any parse error yields an empty list. Entries with a blank path are dropped, and a missing
     * total or free becomes 0.
     */
    fun parseRoots(json: String): List<Root> = runCatching {
        val arr = JSONObject(json).optJSONArray("roots")
        (0 until (arr?.length() ?: 0)).mapNotNull { i ->
            arr?.optJSONObject(i)?.let { Root(it.optString("label"), it.optString("path"), it.optLong("total"), it.optLong("free")) }
        }.filter { it.path.isNotBlank() }
    }.getOrElse { emptyList() }

    /**
     * Returns null for invalid JSON or when "ok" is not true. The inner return leaves parseList
     * itself.
     */
    fun parseList(json: String): Listing? = runCatching {
        val o = JSONObject(json)
        if (!o.optBoolean("ok")) return null
        val arr = o.optJSONArray("items")
        // Folders come first, then names compare case-insensitively: b.txt, a.txt and folder A
        // sort as A, a.txt, b.txt.
        val items = (0 until (arr?.length() ?: 0)).mapNotNull { i ->
            arr?.optJSONObject(i)?.let { Item(it.optString("name"), it.optString("path"),
                it.optBoolean("dir"), it.optLong("size"), it.optLong("mtime")) }
        }.sortedWith(compareBy({ !it.dir }, { it.name.lowercase() }))
        Listing(o.optString("dir"), o.optString("up"), items)
    }.getOrNull()

    /**
     * 200 maps to an empty string. Callers reach this only after seeing a non-200 code.
     */
    fun statusText(code: Int): String = when (code) {
        200 -> ""
        403 -> "PC key did not match — turn AviAndo / Mirror on again"
        409 -> NOT_CONNECTED
        else -> "No answer from the PC ($code)"
    }

    /** File extensions the phone treats as playable media. */
    private val MEDIA = setOf(
        "mp4", "m4v", "mkv", "webm", "mov", "3gp", "ts",
        "avi", "mp3", "m4a", "aac", "flac", "wav", "ogg", "opus",
    )

    /**
     * The extension after the last dot, lowercased, is checked: "Clip.MP4" is media, while a name
     * without a dot yields "" and is not.
     */
    fun isMedia(name: String): Boolean =
        MEDIA.contains(name.substringAfterLast('.', "").lowercase())

    // ---- HTTP (only ever to 127.0.0.1) ----

    private fun open(url: String, method: String = "GET"): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Both timeouts are in milliseconds: 4 s to connect and 15 s of silence while reading.
            connectTimeout = 4000
            readTimeout = 15000
            // The current key is read each time a connection is opened.
            setRequestProperty("x-nxt-key", key)
            useCaches = false
        }

    private fun text(c: HttpURLConnection): String = try {
        // A refused or failed connection surfaces here, so every such failure is reported as the
        // not-connected message.
        val code = try { c.responseCode } catch (e: Throwable) { throw PcError(NOT_CONNECTED) }
        if (code != 200) throw PcError(statusText(code))
        // The finally block closes the error stream and disconnects whether reading succeeds or
        // throws.
        c.inputStream.bufferedReader().use { it.readText() }
    } finally { c.errorStream?.close(); c.disconnect() }

    /** Fetch the PC's name + available drives. */
    suspend fun hello(): Pair<String, List<Root>> = withContext(Dispatchers.IO) {
        if (!linked) throw PcError(NOT_CONNECTED)
        val body = text(open("${base(port)}/pc/hello"))
        // A blank PC name falls back to the name stored by onLink.
        Pair(JSONObject(body).optString("name").ifBlank { pcName }, parseRoots(body))
    }

    /** Browse one folder; a failed listing throws the PC's "err" text or a generic one. */
    suspend fun list(dir: String): Listing = withContext(Dispatchers.IO) {
        if (!linked) throw PcError(NOT_CONNECTED)
        val body = text(open(listUrl(port, dir)))
        // When parsing fails, the PC's "err" text is shown if present. A body that is not JSON
        // gets the generic message.
        parseList(body) ?: throw PcError(runCatching {
            JSONObject(body).optString("err").ifBlank { "Could not open the PC folder" }
        }.getOrDefault("Could not open the PC folder"))
    }

    /** URL that streams the item straight from the PC. */
    fun streamUrl(item: Item): String = getUrl(port, key, item.path)

    /** Copy a PC file into Downloads. [progress] = (bytesDone, total). Returns the
     * saved location. A failed copy removes the partial file. */
    suspend fun download(ctx: Context, item: Item, progress: (Long, Long) -> Unit): String =
        withContext(Dispatchers.IO) {
            if (!linked) throw PcError(NOT_CONNECTED)
            val conn = open(getUrl(port, key, item.path))
            val code = try { conn.responseCode } catch (e: Throwable) { throw PcError(NOT_CONNECTED) }
            if (code != 200) throw PcError(statusText(code))
            // When the PC sends no length (-1) or 0, the listed item size is used as the progress
            // total.
            val total = conn.contentLengthLong.takeIf { it > 0 } ?: item.size
            // Parameters such as "; charset=utf-8" are stripped. A missing type falls back to a
            // generic binary type.
            val mime = conn.contentType?.substringBefore(';') ?: "application/octet-stream"
            val sub = "${Environment.DIRECTORY_DOWNLOADS}/NxT PrO from PC"
            conn.inputStream.use { inp ->
                if (Build.VERSION.SDK_INT >= 29) {
                    val resolver = ctx.contentResolver
                    val uri = resolver.insert(
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                        ContentValues().apply {
                            put(MediaStore.MediaColumns.DISPLAY_NAME, item.name)
                            put(MediaStore.MediaColumns.MIME_TYPE, mime)
                            put(MediaStore.MediaColumns.RELATIVE_PATH, sub)
                            // The pending flag keeps the entry hidden from other apps until it is
                            // cleared after the copy completes.
                            put(MediaStore.MediaColumns.IS_PENDING, 1)
                        }) ?: throw PcError("Could not create the file on the phone")
                    try {
                        resolver.openOutputStream(uri)!!.use { copy(inp, it, total, progress) }
                        resolver.update(uri, ContentValues().apply {
                            put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
                        "Download/NxT PrO from PC/${item.name}"
                    } catch (e: Throwable) {
                        // The partial entry is removed, and a failed delete is ignored. The
                        // original exception is replaced by the worded message.
                        runCatching { resolver.delete(uri, null, null) }
                        throw PcError("Copy was interrupted — check the PC connection")
                    }
                } else {
                    val dir = java.io.File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                        "NxT PrO from PC").apply { mkdirs() }
                    var out = java.io.File(dir, item.name)
                    var i = 1
                    // On a name clash this tries "a (1).mp3", "a (2).mp3" and so on, up to 999. A
                    // name without a dot becomes "a (1)".
                    while (out.exists() && i < 1000) {
                        out = java.io.File(dir, item.name.substringBeforeLast('.') +
                            " ($i)" + if (item.name.contains('.')) ".${item.name.substringAfterLast('.')}" else "")
                        i++
                    }
                    // This rejects a name that resolves outside the target folder, such as one
                    // containing "../".
                    if (!out.canonicalPath.startsWith(dir.canonicalPath + java.io.File.separator))
                        throw PcError("Could not create the file on the phone")
                    try {
                        java.io.FileOutputStream(out).use { copy(inp, it, total, progress) }
                        "Download/NxT PrO from PC/${out.name}"
                    } catch (e: Throwable) {
                        // The partial file is removed before the error is raised.
                        out.delete()
                        throw PcError("Copy was interrupted — check the PC connection")
                    }
                }
            }
        }

    /** Copy a phone file up to the PC [dir]. [progress] = (done, total). Returns the
     * name the PC reports, or the local one. */
    suspend fun upload(ctx: Context, src: Uri, dir: String, progress: (Long, Long) -> Unit, named: String? = null): String =
        withContext(Dispatchers.IO) {
            if (!linked) throw PcError(NOT_CONNECTED)
            val resolver = ctx.contentResolver
            // Falls back to "file" if neither named nor the provider's display name gives one.
            var name = named ?: "file"
            // -1 means unknown, which selects chunked mode with 256 KiB chunks. A known size uses
            // fixed-length mode. Either mode must be set before the output stream is opened.
            var size = -1L
            runCatching {
                resolver.query(src, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.SIZE), null, null, null)?.use { c ->
                    if (c.moveToFirst()) {
                        // An explicit name overrides the provider's display name.
                        if (named == null) name = c.getString(0) ?: name
                        if (!c.isNull(1)) size = c.getLong(1)
                    }
                }
            }
            val conn = open(putUrl(port, dir, name), "POST")
            conn.doOutput = true
            if (size >= 0) conn.setFixedLengthStreamingMode(size) else conn.setChunkedStreamingMode(256 * 1024)
            // Any failure while sending, including a null input stream, becomes false, and the
            // response is then never read.
            val ok = runCatching {
                resolver.openInputStream(src)!!.use { inp -> conn.outputStream.use { copy(inp, it, size, progress) } }
                true
            }.getOrDefault(false)
            if (!ok) throw PcError("Could not send to the PC — check the connection")
            // text checks the status and reads the reply. A blank or non-JSON reply keeps the
            // local name.
            val body = text(conn)
            runCatching { JSONObject(body).optString("name").ifBlank { name } }.getOrDefault(name)
        }

    /** [upload] that reports its outcome instead of throwing. */
    suspend fun uploadToDir(src: Uri, ctx: Context, dir: String, name: String, progress: (Long, Long) -> Unit): Sent =
        try { upload(ctx, src, dir, progress, name); Sent(true, null) }
        catch (e: PcError) { Sent(false, e.message) }
        catch (e: Throwable) { Sent(false, "Could not send $name to the PC") }

    /**
     * Uses a 256 KiB buffer. Because lastTick starts at 0, the first read reports at once, and
     * later reads report at most about every 250 ms. The final call after the loop always reports
     * the full count. total is passed through unchanged, including -1 for an upload of unknown
     * size.
     */
    private fun copy(inp: InputStream, out: OutputStream, total: Long, progress: (Long, Long) -> Unit) {
        val buf = ByteArray(256 * 1024)
        var done = 0L
        var lastTick = 0L
        while (true) {
            val n = inp.read(buf)
            if (n < 0) break
            out.write(buf, 0, n)
            done += n
            val now = System.currentTimeMillis()
            if (now - lastTick > 250) { progress(done, total); lastTick = now }
        }
        progress(done, total)
    }
}
