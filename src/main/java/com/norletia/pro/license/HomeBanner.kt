package com.norletia.pro.license

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.norletia.pro.ui.overlay.AlertDialog
import org.json.JSONObject
import java.io.File
import java.net.URL

/**
 * Admin-controlled banner, announcement and UI settings for the Home screen.
 *
 *   config/banner { type, url, data, link, crop, chunks, vid, enabled, startAt, endAt }
 *   config/ui     { hide, order, labels }
 *   config/app    { announcement, announcementOn, minVersion }
 */
object HomeBanner {
    /** Parsed banner. [type] is "image" or "video". */
    data class B(
        val type: String,
        val url: String,
        /** Base64 data-URI, shown instead of [url] when not blank. */
        val data: String,
        /** Link opened when the user taps the banner. */
        val link: String,
        /** Saved crop focal point (x, y) and zoom (z). */
        val crop: Crop? = null,
    )

    data class Crop(val x: Float, val y: Float, val z: Float)

    const val DEFAULT_LINK = "https://app-home.example/start"

    var banner: B? by mutableStateOf(null)
        private set
    var uiHide: Set<String> by mutableStateOf(emptySet()); private set
    var uiOrder: List<String> by mutableStateOf(emptyList()); private set
    var uiLabels: Map<String, String> by mutableStateOf(emptyMap()); private set
    var announcement: String by mutableStateOf(""); private set
    var blockMsg: String? by mutableStateOf(null); internal set
    var updateUrl: String by mutableStateOf(""); private set

    @Volatile private var loadedAt = 0L

    /** Reloads at most every 10 minutes unless [force] is set. */
    suspend fun load(ctx: Context, force: Boolean = false) {
        // Throttle: a call within 600,000 ms (10 minutes) of the last stamp returns at once.
        // Stamping before any fetch means a second caller arriving mid-load also returns early.
        if (!force && System.currentTimeMillis() - loadedAt < 10 * 60_000) return
        loadedAt = System.currentTimeMillis()

        val bannerRes = Fs.get(ctx, "config/banner")
        if (bannerRes.ok) {
            val d = bannerRes.json()
            val type = Fs.str(d, "type") ?: "image"
            val url = Fs.str(d, "url").orEmpty()
            val data = Fs.str(d, "data").orEmpty()
            val raw = B(type, url, data, linkOrDefault(Fs.str(d, "link")), cropOf(d))
            var resolved = raw
            // The count may come as a string or as a raw integer field. Anything unparseable
            // counts as 0, which selects the URL branch below.
            val chunks = (Fs.str(d, "chunks")?.toIntOrNull() ?: field(d, "chunks") ?: 0)
            if (raw.type == "video" && (Fs.bool(d, "enabled"))) {
                // Without a vid, uploaded clips share the name "v", and URL clips get "u" plus the
                // URL hash. So a changed URL yields a new file and a fresh download.
                val vid = Fs.str(d, "vid").orEmpty().ifBlank { if (chunks > 0) "v" else "u" + raw.url.hashCode() }
                val file = videoFile(ctx, vid)
                // A present, non-empty file is reused as-is, so nothing is fetched again while the
                // name stays the same.
                if (!file.exists() || file.length() == 0L) {
                    // Counts of zero or above MAX_CHUNKS skip the chunk path and fall through to
                    // the URL branch.
                    if (chunks in 1..MAX_CHUNKS) {
                        // Uploaded clip: read the base64 chunks in order, then decode and save locally.
                        val b = StringBuilder()
                        var complete = true
                        for (i in 0 until chunks) {
                            val cr = Fs.get(ctx, "config/bv_$i")
                            val part = if (cr.ok) Fs.str(cr.json(), "d") else null
                            // One missing or unreadable chunk stops the loop, and partial data is
                            // never decoded.
                            if (part == null) { complete = false; break }
                            b.append(part)
                        }
                        if (complete) {
                            runCatching {
                                // Anything up to "base64," is dropped so a data-URI prefix is
                                // tolerated. Without the marker the whole string is decoded. Flag
                                // 0 equals Base64.DEFAULT.
                                val bytes = Base64.decode(b.toString().substringAfter("base64,"), 0)
                                // Drop all older clips before the new one is written.
                                file.parentFile?.listFiles()?.forEach { if (it.name.startsWith("banner_")) it.delete() }
                                // Writing to ".part" first means the file name checked above
                                // appears only once the bytes are fully written.
                                val tmp = File(file.path + ".part"); tmp.writeBytes(bytes); tmp.renameTo(file)
                            }
                        } else loadedAt = 0 // retry sooner after a missing chunk
                    } else if (raw.url.startsWith("http")) {
                        // URL format: stream-download to cache, then rotate out any previous clip.
                        runCatching {
                            // Timeouts are in milliseconds: 20 s to connect, 90 s between reads.
                            val conn = URL(raw.url).openConnection().apply { connectTimeout = 20000; readTimeout = 90000 }
                            conn.getInputStream().use { ins ->
                                val tmp = File(file.path + ".part")
                                tmp.outputStream().use { out -> ins.copyTo(out) }
                                file.parentFile?.listFiles()?.forEach { if (it.name.startsWith("banner_") && it.absolutePath != file.absolutePath && it.absolutePath != tmp.absolutePath) it.delete() }
                                tmp.renameTo(file)
                            }
                        }.onFailure { loadedAt = 0 } // retry sooner after a failed download
                    }
                }
                // With a usable local copy the banner points at its file URI; otherwise the remote
                // url is kept.
                if (file.exists() && file.length() > 0L) resolved = raw.copy(url = Uri.fromFile(file).toString())
            }
            // Timed release: expose the banner only inside [startAt, endAt).
            banner = if (live(
                    Fs.bool(d, "enabled"),
                    resolved.url.isNotBlank() || resolved.data.isNotBlank(),
                    Fs.time(d, "startAt"),
                    Fs.time(d, "endAt"),
                    System.currentTimeMillis()
                )
            ) resolved else null
        } else if (bannerRes.code == 404) banner = null else loadedAt = 0

        // UI visibility, custom order and labels.
        runCatching {
            val u = Fs.get(ctx, "config/ui")
            if (u.ok) {
                val d = u.json()
                // csv lowercases, so hide and order keys match enum names case-insensitively in
                // applyUi.
                uiHide = csv(Fs.str(d, "hide")).toSet()
                uiOrder = csv(Fs.str(d, "order"))
                val labels = mutableListOf<Pair<String, String>>()
                (Fs.str(d, "labels") ?: "").split(";").forEach { pair ->
                    val s = pair.split("=")
                    // A pair needs exactly one "=". Key and label are trimmed and the label capped
                    // at 40 chars, e.g. "home = Start" gives "home" to "Start". For duplicate keys
                    // toMap keeps the last.
                    if (s.size == 2 && s[1].isNotBlank()) labels.add(s[0].trim() to s[1].trim().take(40))
                }
                uiLabels = labels.toMap()
            }
        }

        val appRes = Fs.get(ctx, "config/app")
        // Remote gets null when config/app failed, and its errors are swallowed so the
        // announcement and version check still run.
        runCatching { Remote.load(ctx, if (appRes.ok) appRes.json() else null) } // ad config
        if (appRes.ok) {
            val d = appRes.json()
            announcement = if (Fs.bool(d, "announcementOn"))
                // Capped at 400 characters, and cleared whenever announcementOn is false.
                Fs.str(d, "announcement").orEmpty().take(400) else ""
            updateUrl = "market://details?id=com.nxtpro.browser"
            // Like chunks, minVersion is read either as a string or as an integer field.
            val minV = Fs.str(d, "minVersion")?.toIntOrNull()
                ?: field(d, "minVersion")
            // 34 is the installed version code.
            blockMsg = if (minV != null && 34 < minV)
                "A new version of NxT PrO is available on Google Play." else null
        }
    }

    /** Modal shown while a newer version is required; nothing if up to date. */
    @Composable
    fun Gate() {
        val ctx = LocalContext.current
        // Gate and Announcement both trigger load; the 10-minute throttle keeps this to one fetch
        // per window.
        LaunchedEffect(Unit) { load(ctx) }
        // Nothing is drawn while blockMsg is null.
        val msg = blockMsg ?: return
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                TextButton(onClick = {
                    runCatching {
                        ctx.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }
                }) { Text("Update") }
            },
            dismissButton = { TextButton(onClick = {}) { Text("Later") } },
            title = { Text("Update required") },
            text = { Text(msg) }
        )
    }

    /** Home-screen announcement text; hidden when empty. */
    @Composable
    fun Announcement() {
        val ctx = LocalContext.current
        LaunchedEffect(Unit) { load(ctx) }
        if (announcement.isNotBlank()) {
            Text(
                "📢 $announcement",
                color = Color.White, fontSize = 13.sp,
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
                    .clip(RoundedCornerShape(12.dp)).background(Color(0x66000000)).padding(10.dp)
                    .testTag("admin_announcement")
            )
        }
    }

    /**
     * Draw the banner. Videos play through the [video] host, images through AsyncImage.
     * Tapping anywhere opens [B.link] via [onOpen].
     */
    @Composable
    fun Media(
        b: B,
        modifier: Modifier,
        video: @Composable (url: String, onVideoTap: () -> Unit) -> Unit,
        onOpen: (link: String) -> Unit,
    ) {
        val open = { onOpen(b.link) }
        Box(
            modifier = modifier.clip(RoundedCornerShape(18.dp)).clickable { open() }
                .testTag("admin_banner"),
            contentAlignment = Alignment.TopStart
        ) {
            if (b.type == "video" && b.url.isNotBlank()) {
                // The video host gets the tap handler too.
                video(b.url, open)
            } else {
                // Inline data wins over url. If decoding throws, the url is used instead, which
                // may be blank.
                val img: Any = remember(b.data, b.url) {
                    if (b.data.isNotBlank()) {
                        try { Base64.decode(b.data.substringAfter("base64,"), Base64.DEFAULT) } catch (_: Throwable) { b.url }
                    } else b.url
                }
                val ctx = LocalContext.current
                // Stable in-memory cache key and no cross-fade, so an already-rendered banner is reused.
                val request = remember(img) {
                    ImageRequest.Builder(ctx)
                        .data(img)
                        .memoryCacheKey("nxt_admin_banner_${b.url.ifBlank { b.data.length.toString() + b.data.takeLast(32) }}")
                        .crossfade(false)
                        .build()
                }
                AsyncImage(model = request, contentDescription = "NxT PrO banner",
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
            // Ad badge in the top-end corner.
            Remote.AdBadge(Modifier.align(Alignment.TopEnd).padding(8.dp))
        }
    }

    fun linkOrDefault(l: String?): String =
        l?.trim()?.takeIf { it.isNotEmpty() } ?: DEFAULT_LINK

    private fun field(d: JSONObject?, k: String): Int? {
        return try {
            val f = d?.optJSONObject("fields")?.optJSONObject(k) ?: return null
            // optString returns "" for absent keys, and toIntOrNull maps that to null, so a
            // missing value yields null rather than 0.
            f.optString("integerValue").toIntOrNull() ?: f.optString("stringValue").toIntOrNull()
        } catch (_: Throwable) { null }
    }

    /** Reads a Firestore number value as a float. */
    fun num(f: JSONObject?): Float? = f?.let {
        // doubleValue is tried first and integerValue second; neither present gives null.
        it.optString("doubleValue").toFloatOrNull() ?: it.optString("integerValue").toFloatOrNull()
    }

    fun cropOf(d: JSONObject?): Crop? = try {
        val m = Fs.field(d, "crop")?.optJSONObject("mapValue")?.optJSONObject("fields") ?: return null
        // Defaults are centre (0.5, 0.5) and zoom 1. Values are clamped: x and y to 0..1, z to
        // 1..4, so a zoom of 6 becomes 4.
        Crop(
            (num(m.optJSONObject("x")) ?: 0.5f).coerceIn(0f, 1f),
            (num(m.optJSONObject("y")) ?: 0.5f).coerceIn(0f, 1f),
            (num(m.optJSONObject("z")) ?: 1f).coerceIn(1f, 4f)
        )
    } catch (_: Throwable) { null }

    /**
     * For example " Home, ,TABS " gives ["home", "tabs"]. A null or empty input gives an empty
     * list.
     */
    fun csv(s: String?): List<String> =
        (s ?: "").split(",").map { it.trim().lowercase() }.filter { it.isNotEmpty() }

    /** Apply admin hide + order to a list of enum entries. */
    fun <T : Enum<T>> applyUi(order: List<T>, hide: Set<String> = uiHide, want: List<String> = uiOrder): List<T> {
        // Hide entries are compared against the lowercased name, while SEARCH is matched on the
        // exact enum name.
        val vis = order.filter { it.name.lowercase() !in hide || it.name == "SEARCH" } // SEARCH is never hidden
        // Example: want [b], entries [A, B, C]. B sorts on 0, A on 1+0=1, C on 1+2=3, giving [B,
        // A, C].
        return if (want.isEmpty()) vis
        else vis.sortedBy { e ->
            // Entries missing from the wanted order keep their place after the listed ones.
            want.indexOf(e.name.lowercase()).let { i -> if (i < 0) want.size + vis.indexOf(e) else i }
        }
    }

    /** Most base64 chunks read for an uploaded clip. */
    const val MAX_CHUNKS = 24

    /** Stable cache filename per video. */
    fun videoName(vid: String): String {
        // Only letters, digits, '_' and '-' survive, so the name stays inside the banner folder.
        // For example "a/b.c" becomes "banner_abc.mp4".
        val safe = vid.filter { it.isLetterOrDigit() || it == '_' || it == '-' }.take(40).ifEmpty { "v" }
        return "banner_$safe.mp4"
    }

    /**
     * The folder is created on every call if absent.
     */
    private fun videoFile(ctx: Context, vid: String): File =
        File(File(ctx.cacheDir, "banner").apply { mkdirs() }, videoName(vid))

    /** True inside the [start?, end?) window and only when enabled. */
    fun live(enabled: Boolean, hasContent: Boolean, start: Long?, end: Long?, now: Long): Boolean =
        enabled && hasContent &&
            (start == null || start <= 0 || now >= start) &&
            (end == null || end <= 0 || now < end)
}
