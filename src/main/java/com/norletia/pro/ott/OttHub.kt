package com.norletia.pro.ott

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.norletia.pro.data.model.HistoryEntry
import com.norletia.pro.privacy.SafeGuard
import java.net.URI

/**
 * OTT Hub — the logic of the drop-down OTT system.
 *
 * Pure logic (URL → platform, auto-permission decisions, ordering, search, resume selection).
 *
 * The hub lists conventional streaming services. Catalogs blocked in India (ALTT, Ullu) are
 * excluded — see [EXCLUDED].
 */
object OttHub {

    data class Platform(
        val id: String,
        val name: String,
        val url: String,
        val domains: List<String>,
        /** Brand primary + secondary colours (ARGB). */
        val c1: Long,
        val c2: Long,
        val region: String,
        val drm: Boolean = true,
    )

    val PLATFORMS: List<Platform> = listOf(
        Platform("netflix", "Netflix", "https://www.netflix.com/",
            listOf("netflix.com"), 0xFFE50914, 0xFF7A0A10, "Worldwide"),
        Platform("primevideo", "Prime Video", "https://www.primevideo.com/",
            listOf("primevideo.com"), 0xFF1A98FF, 0xFF0F4C81, "Worldwide"),
        Platform("jiohotstar", "JioHotstar", "https://www.hotstar.com/in",
            listOf("hotstar.com", "jiohotstar.com"), 0xFF1F80E0, 0xFF0B1847, "India"),
        Platform("zee5", "ZEE5", "https://www.zee5.com/",
            listOf("zee5.com"), 0xFF8E2DE2, 0xFF4A148C, "India"),
        Platform("sonyliv", "SonyLIV", "https://www.sonyliv.com/",
            listOf("sonyliv.com"), 0xFFF2A900, 0xFFB3261E, "India"),
        Platform("hoichoi", "Hoichoi", "https://hoichoi.tv/",
            listOf("hoichoi.tv"), 0xFFEC1C24, 0xFF7F0000, "India · Bangla"),
        Platform("aha", "Aha", "https://www.aha.video/",
            listOf("aha.video"), 0xFFFF6A00, 0xFFE52E71, "India · Telugu / Tamil"),
        Platform("sunnxt", "Sun NXT", "https://www.sunnxt.com/",
            listOf("sunnxt.com"), 0xFFFFB000, 0xFFFF5F00, "India · South"),
        Platform("mxplayer", "MX Player", "https://www.mxplayer.in/",
            listOf("mxplayer.in"), 0xFF2196F3, 0xFF0D47A1, "India", drm = false),
        Platform("youtube", "YouTube", "https://m.youtube.com/",
            listOf("youtube.com", "youtu.be"), 0xFFFF0000, 0xFF990000, "Worldwide", drm = false),
        Platform("disneyplus", "Disney+", "https://www.disneyplus.com/",
            listOf("disneyplus.com"), 0xFF113CCF, 0xFF06144A, "Worldwide"),
        Platform("appletv", "Apple TV+", "https://tv.apple.com/",
            listOf("tv.apple.com"), 0xFF3A3A3C, 0xFF000000, "Worldwide"),
        Platform("hbomax", "HBO Max", "https://www.hbomax.com/",
            listOf("hbomax.com", "max.com"), 0xFF5822B4, 0xFF002BE7, "Worldwide"),
        Platform("crunchyroll", "Crunchyroll", "https://www.crunchyroll.com/",
            listOf("crunchyroll.com"), 0xFFF47521, 0xFFB34700, "Worldwide · Anime"),
        Platform("addatimes", "Addatimes", "https://www.addatimes.com/",
            listOf("addatimes.com"), 0xFFFFC107, 0xFFE65100, "India · Bangla"),
        Platform("chorki", "Chorki", "https://www.chorki.com/",
            listOf("chorki.com"), 0xFFD81B60, 0xFF6A0F3B, "Bangladesh"),
    )

    /** Deliberately excluded services with the legal reason. */
    val EXCLUDED: Map<String, String> = mapOf(
        "ALTT" to "blocked in India by MIB order of 2025-07-25",
        "Ullu" to "blocked in India by MIB order of 2025-07-25",
    )

    // ── Hub open/close state ─────────────────────────────────────────────────
    var open by mutableStateOf(false)

    // ── URL → platform mapping ───────────────────────────────────────────────
    fun hostOf(url: String?): String = try {
        (URI((url ?: "").trim()).host ?: "").lowercase().removePrefix("www.")
    } catch (_: Throwable) { "" }

    /**
     * The dot keeps the match on label boundaries: "m.youtube.com" matches "youtube.com", but
     * "notnetflix.com" does not match "netflix.com".
     */
    private fun matches(h: String, d: String) = h == d || h.endsWith("." + d)

    fun platformForHost(host: String?): Platform? {
        val h = (host ?: "").lowercase().removePrefix("www.")
        if (h.isEmpty()) return null
        // The first platform in list order wins. Apple TV+ lists "tv.apple.com", so a bare
        // "apple.com" matches no platform.
        return PLATFORMS.firstOrNull { p -> p.domains.any { matches(h, it) } }
    }

    fun platformFor(url: String?): Platform? = platformForHost(hostOf(url))

    fun isOttUrl(url: String?): Boolean = platformFor(url) != null

    // ── Auto-permission ──────────────────────────────────────────────────────
    /**
     * When a site requests WebView permissions, only a known OTT host gets them, and even then
     * only the PROTECTED_MEDIA_ID (EME/DRM) resource — never mic/camera/geo/MIDI/storage. Any
     * other resource mix is denied (returns null).
     */
    fun autoGrant(originHost: String?, resources: Array<String>?): Array<String>? {
        // A null or empty request is denied.
        if (resources.isNullOrEmpty()) return null
        val drm = "android.webkit.resource.PROTECTED_MEDIA_ID"
        // A mixed request is denied as a whole rather than trimmed down to the DRM resource.
        val onlyDrm = resources.all { it == drm }
        if (!onlyDrm) return null
        return if (platformForHost(originHost) != null) arrayOf(drm) else null
    }

    // ── Ordering / hide / search ─────────────────────────────────────────────
    /**
     * Apply saved order + hidden set. A hidden service is omitted from the live hub and only
     * shown in edit mode. Services new to the catalog (not in [order]) append at the end.
     */
    fun arrange(order: List<String>, hidden: Set<String>, editing: Boolean): List<Platform> {
        val byId = PLATFORMS.associateBy { it.id }
        // The LinkedHashSet keeps the first position of each id. Saved ids that no longer exist
        // are dropped, repeats are ignored, and the remaining catalog ids follow in list order.
        // For example, ["zee5", "gone", "netflix"] gives zee5, netflix, primevideo, jiohotstar,
        // and so on.
        val ordered = LinkedHashSet<String>().apply {
            order.forEach { if (byId.containsKey(it)) add(it) }
            PLATFORMS.forEach { add(it.id) }
        }.mapNotNull { byId[it] }
        return ordered
            .filter { editing || it.id !in hidden }
            // SafeGuard: adult sites are filtered out while it is on.
            .filterNot { SafeGuard.on && SafeGuard.entryIsAdult(it.name, it.url) }
    }

    /** Move [id] one slot up/down in the ORDER list; returns the new order (strict permutation). */
    fun move(order: List<String>, id: String, dir: Int): List<String> {
        // Editing mode with an empty hidden set keeps hidden services in place, so they hold their
        // slot when others move.
        val list = arrange(order, emptySet(), true).map { it.id }.toMutableList()
        val i = list.indexOf(id); val j = i + dir
        // An unknown id, or a move past either end, returns the normalised order unchanged.
        if (i < 0 || j !in list.indices) return list
        val t = list[j]; list[j] = list[i]; list[i] = t
        return list
    }

    /** Fuzzy-ish search over name / domains / region. Empty query = identity. */
    fun search(list: List<Platform>, q: String): List<Platform> {
        val t = q.trim().lowercase()
        if (t.isEmpty()) return list
        return list.filter { p ->
            p.name.lowercase().contains(t) ||
                p.domains.any { it.contains(t) } ||
                p.region.lowercase().contains(t) ||
                p.id.contains(t.replace(" ", ""))
        }
    }

    // ── Continue-watching resume URL ─────────────────────────────────────────
    /** Non-landing sections that aren't resumable watch pages. */
    fun resumable(url: String): Boolean {
        val path = try {
            (URI(url).path ?: "").trim('/').lowercase()
        } catch (_: Throwable) { return false }
        if (path.isEmpty()) return false
        // These are exact landing paths. Deeper paths under them are allowed unless the regex
        // below rejects them.
        if (path in setOf("in","en","home","browse","login","signin","sign-in","signup",
                "offers/nonprimehomepage","region")) return false
        // A section must be a whole first segment. "account/x" is rejected, but "accounts" is
        // kept.
        return !Regex("^(login|signin|signup|account|settings|help|support|subscribe|plans|offers|profiles?)(/|\$)")
            .containsMatchIn(path)
    }

    data class Resume(val platform: Platform, val title: String, val url: String, val at: Long)

    /** Most-recent resumable history entry per platform, newest first, capped. */
    fun continueRow(
        history: List<HistoryEntry>,
        hidden: Set<String> = emptySet(),
        max: Int = 8,
    ): List<Resume> {
        val best = LinkedHashMap<String, Resume>()
        /**
         * Sorting newest first makes the first resumable hit per platform the latest one. A newer
         * non-resumable visit does not block an older resumable one.
         */
        history.sortedByDescending { it.visitedAt }.forEach { e ->
            val p = platformFor(e.url) ?: return@forEach
            if (p.id in hidden || best.containsKey(p.id)) return@forEach
            if (resumable(e.url)) {
                // A blank title falls back to the platform name.
                best[p.id] = Resume(p, e.title.ifBlank { p.name }, e.url, e.visitedAt)
            }
        }
        /**
         * The map keeps insertion order, so the result stays newest first. A negative max makes
         * take throw.
         */
        return best.values.take(max)
    }

    // ── Persistence helpers (plain SharedPreferences, no Gson) ───────────────
    private const val PREFS = "ott_hub"

    /**
     * A missing or empty value splits to [""], and the blank filter turns that into an empty list.
     */
    fun loadOrder(ctx: Context): List<String> =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("order", "")
            .orEmpty().split(',').filter { it.isNotBlank() }

    fun saveOrder(ctx: Context, order: List<String>) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("order", order.joinToString(",")).apply()
    }

    fun loadHidden(ctx: Context): Set<String> =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet("hidden", emptySet()).orEmpty().toSet()

    fun saveHidden(ctx: Context, hidden: Set<String>) {
        // A new set is stored, so later changes to the caller's set are not written through.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putStringSet("hidden", HashSet(hidden)).apply()
    }
}
