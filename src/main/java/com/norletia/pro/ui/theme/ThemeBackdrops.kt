/*
 * Finds freely licensed, attributed background images for Home themes from Wikimedia Commons
 * category listings and Openverse searches, without an API key. A theme id resolves to a Home
 * category, and rotationOrder cycles through the other categories on later visits. Callers build a
 * request with apiUrl or openverseUrl, fetch it with httpGet, and turn the body into Backdrop
 * records with parse, parseSubcats or parseOpenverse. Every record must pass isFreeLicense before
 * it is kept. downloadTo saves a chosen image, key derives a file name from a title, and backoffMs
 * spaces out retries; the object holds only constant tables and no mutable state.
 */
package com.norletia.pro.ui.theme

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONObject

/**
 * Keyless image discovery for Home themes: Wikimedia Commons Featured-picture
 * categories plus openly licensed Openverse photos.
 * Every image carries its source + author + license name for attribution.
 */
object ThemeBackdrops {

    /** Wikimedia Commons Featured-picture category names per theme family. */
    val categories: Map<String, List<String>> = mapOf(
        "nature" to listOf(
            "Featured pictures of landscapes", "Featured pictures of waterfalls",
            "Featured pictures of plants", "Featured pictures of flowers",
            "Featured pictures of mountains", "Featured pictures of forests",
        ),
        "wildlife" to listOf(
            "Featured pictures of Felidae", "Featured pictures of Canidae",
            "Featured pictures of Cetacea", "Featured pictures of Mustelidae",
            "Featured pictures of Primates", "Featured pictures of Passeriformes",
            "Featured pictures of reptiles", "Featured pictures of Lepidoptera",
            "Featured pictures of animals", "Featured pictures of Carnivora",
            "Featured pictures of birds", "Featured pictures of mammals",
            "Featured pictures of Accipitriformes", "Featured pictures of Elephantidae",
            "Featured pictures of Artiodactyla", "Featured pictures of Strigiformes",
            "Featured pictures of Psittaciformes", "Featured pictures of amphibians",
            "Featured pictures of fish",
        ),
        "celebrity" to listOf(
            "Featured pictures of actors", "Featured pictures of musicians",
            "Featured pictures of sports", "Featured pictures of writers",
            "Featured pictures of scientists", "Featured pictures of composers",
            "Featured pictures of people",
        ),
        "futuristic" to listOf(
            "Featured pictures of astronomy", "Featured pictures of cityscapes",
            "Featured pictures of architecture", "Featured pictures of galaxies",
        ),
        "space" to listOf(
            "Featured pictures of astronomy", "Featured pictures of space exploration",
            "Featured pictures of Earth from space", "Featured pictures of the Moon",
            "Featured pictures of spacecraft",
        ),
        "tech" to listOf(
            "Featured pictures of machines", "Featured pictures of vehicles",
            "Featured pictures of aircraft", "Featured pictures of ships",
            "Featured pictures of bridges",
        ),
        "sports" to listOf("Featured pictures of sports"),
        "people" to listOf("Featured pictures of people"),
        "culture" to listOf(
            "Featured pictures of culture", "Featured pictures of cultural heritage monuments",
        ),
        "travel" to listOf(
            "Featured pictures of castles", "Featured pictures of lighthouses",
            "Featured pictures of islands", "Featured pictures of beaches",
        ),
        "cities" to listOf("Featured pictures of cityscapes", "Featured pictures of skylines"),
        "ocean" to listOf(
            "Featured pictures of coasts", "Featured pictures of beaches",
            "Featured pictures of oceans",
        ),
        "mountains" to listOf("Featured pictures of mountains", "Featured pictures of clouds"),
        "abstract" to listOf(
            "Featured pictures of fractals", "Featured pictures of minerals",
            "Featured pictures of sunsets",
        ),
    )

    /** Categories used for Home backgrounds, in rotation order. */
    val homeCategories: List<String> = listOf(
        "wildlife", "nature", "people", "celebrity", "culture", "sports",
    )

    /** Openverse search queries per Home category. */
    val openverseQueries: Map<String, List<String>> = mapOf(
        "wildlife" to listOf("wildlife", "tiger", "bird", "elephant"),
        "nature" to listOf("nature landscape", "waterfall", "mountain", "forest"),
        "people" to listOf("people portrait", "people street"),
        "celebrity" to listOf("actor", "musician concert"),
        "culture" to listOf("culture", "festival", "traditional dance"),
        "sports" to listOf("sports", "football", "athlete"),
    )

    /** The palette's own category if it is a Home one, otherwise a per-theme default. */
    fun categoryForTheme(themeId: String): String {
        // A palette's own category is kept only if it is one of homeCategories. Otherwise the
        // palette id picks a fixed fallback, and any id not listed falls through to "people".
        // Every fallback value is itself a Home category.
        return TrendingPalettes.byId(themeId).category.takeIf { it in homeCategories }
            ?: when (TrendingPalettes.byId(themeId).id) {
                "ember_metal" -> "wildlife"
                "forest_canopy" -> "nature"
                "soft_gold" -> "wildlife"
                "red_carpet" -> "celebrity"
                "pearl_cyan" -> "wildlife"
                "aurora_mist" -> "nature"
                "midnight_neon" -> "culture"
                "monsoon_mist" -> "nature"
                "ocean_gloss" -> "nature"
                "stadium_roar" -> "sports"
                "violet_chrome" -> "culture"
                "bloom_garden" -> "nature"
                else -> "people"
            }
    }

    /** Home categories rotated to start at the theme's category, advanced by [visit]. */
    fun rotationOrder(themeId: String, visit: Int): List<String> {
        // Worked example: a theme in "culture" (index 4) on visit 3 gives (4 + 3) mod 6 = 1, so
        // the order starts at "nature". An index of -1 becomes 0. Because mod is non-negative for
        // a positive divisor, a negative visit still lands in range: index 0 with visit -1 gives
        // 5.
        val start = (homeCategories.indexOf(categoryForTheme(themeId)).coerceAtLeast(0) + visit)
            .mod(homeCategories.size)
        // The list is a rotation, so it always holds each of the six Home categories exactly once.
        return homeCategories.drop(start) + homeCategories.take(start)
    }

    /**
     * One displayable image together with its attribution fields. id defaults to the title for
     * Commons entries, while parseOpenverse sets it to "ov:" plus the Openverse id. localPath
     * defaults to null.
     */
    data class Backdrop(
        val title: String,
        val imageUrl: String,
        val pageUrl: String,
        val artist: String,
        val license: String,
        val category: String,
        val source: String = "Wikimedia Commons",
        val id: String = title,
        val localPath: String? = null,
    ) {
        /**
         * For example, "File:Red fox.jpg" from Commons becomes "Red fox". Openverse titles keep
         * any dots because their source does not start with "Wikimedia".
         */
        val displayTitle: String
            get() = title.removePrefix("File:").let {
                if (source.startsWith("Wikimedia")) it.substringBeforeLast('.') else it
            }
    }

    /** Licenses that may be cached + displayed. NC/ND variants are excluded by
     *  the segment check in parseOpenverse; "Fair use" / "Non-free" / "All rights reserved" never pass. */
    private val FREE = Regex(
        "(?i)(cc0|cc[ -]by|public domain|\\bpd\\b|pd-|gfdl|attribution|free art|fal\\b)",
    )
    /**
     * A NON_FREE match vetoes a FREE match: "Attribution, non-free" matches both patterns and is
     * rejected.
     */
    private val NON_FREE = Regex("(?i)(fair use|non-free|all rights reserved)")

    /**
     * The request already restricts licenses on the server side to cc0, pdm, by and by-sa, and
     * asks for 20 large photographs per page. The query text is URL-encoded.
     */
    fun openverseUrl(query: String, page: Int): String = "https://api.openverse.org/v1/images/?q=" +
        URLEncoder.encode(query, "UTF-8") +
        "&license=cc0,pdm,by,by-sa&category=photograph&size=large&mature=false&page_size=20&page=$page"

    /**
     * Examples: ("by-sa", "4.0") gives "CC BY-SA 4.0" and ("by", "") gives "CC BY". cc0 and pdm
     * ignore the version. An empty code yields "CC", which isFreeLicense rejects.
     */
    fun openverseLicense(code: String, version: String): String = when (code.lowercase(Locale.US)) {
        "cc0" -> "CC0"
        "pdm" -> "Public domain"
        else -> ("CC ${code.uppercase(Locale.US)}" + if (version.isBlank()) "" else " $version").trim()
    }

    /** Turns an Openverse JSON page into backdrops plus page_count. */
    fun parseOpenverse(json: String, category: String): Pair<List<Backdrop>, Int> {
        // JSONObject throws on malformed text and nothing here catches it, so the caller must
        // handle the exception.
        val root = JSONObject(json)
        // A page without a results array yields no backdrops and a page count of 0.
        val results = root.optJSONArray("results") ?: return emptyList<Backdrop>() to 0
        val out = mutableListOf<Backdrop>()
        for (i in 0 until results.length()) {
            val r = results.optJSONObject(i) ?: continue
            val oid = r.optString("id")
            // A blank id is skipped because the id forms both the "ov:" key and the fallback
            // landing URL.
            if (oid.isBlank()) continue
            val lic = r.optString("license").lowercase(Locale.US)
            val ver = r.optString("license_version")
            // NC/ND appear as a dash segment ("by-nc-sa-…"); never cache those.
            if (lic.split('-').any { it == "nc" || it == "nd" }) continue
            val license = openverseLicense(lic, ver)
            // This is a second gate on the mapped name: "by-sa" becomes "CC BY-SA …", which
            // matches the "cc[ -]by" pattern.
            if (!isFreeLicense(license)) continue
            val width = r.optInt("width", 0)
            val modest = r.optString("url")
            val imageUrl = when {
                // The full-size URL is used only over https and when the reported width is 1 to
                // 3200. A missing width reads as 0, so the thumbnail is used instead.
                modest.startsWith("https://") && width in 1..3200 -> modest
                else -> r.optString("thumbnail")
            }
            // Whichever URL was chosen must be https, or the result is dropped.
            if (!imageUrl.startsWith("https://")) continue
            val type = r.optString("filetype").lowercase(Locale.US)
            // A blank filetype is allowed through; only an explicit type outside the four raster
            // formats is rejected.
            if (type.isNotBlank() && type !in setOf("jpg", "jpeg", "png", "webp")) continue
            // The provider is preferred, then the source; when present it is appended after a
            // middle dot, as in "Openverse · <host>".
            val host = r.optString("provider").ifBlank { r.optString("source") }
            out += Backdrop(
                title = r.optString("title").ifBlank { "Untitled" }.take(100),
                imageUrl = imageUrl,
                pageUrl = r.optString("foreign_landing_url").ifBlank { "https://openverse.org/image/$oid" },
                artist = r.optString("creator").ifBlank { "Unknown author" }.take(80),
                license = license,
                category = category,
                source = "Openverse" + if (host.isBlank()) "" else " \u00b7 $host",
                id = "ov:$oid",
            )
        }
        // page_count lets the caller know when to stop paging; it reads as 0 when absent.
        return out to root.optInt("page_count", 0)
    }

    /**
     * code is -1 when the request threw. body is non-null only for a 200 response. retryAfterSec
     * feeds backoffMs.
     */
    data class Http(val code: Int, val body: String?, val retryAfterSec: Long? = null)

    /** Plain GET returning the body + status (code -1 on total network failure). */
    fun httpGet(url: String): Http = try {
        /**
         * Both the connect and read timeouts are 12 seconds.
         */
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 12_000; readTimeout = 12_000
            setRequestProperty("User-Agent", UA)
            setRequestProperty("Accept", "application/json")
        }
        /**
         * Reading responseCode is what sends the request and waits for the status line.
         */
        val code = conn.responseCode
        /**
         * Only the numeric-seconds form of Retry-After is parsed; an HTTP-date value becomes null.
         */
        val retryAfter = conn.getHeaderField("Retry-After")?.trim()?.toLongOrNull()
        /**
         * On a non-200 status the error stream is closed and the connection released, but
         * Retry-After is still returned for the backoff.
         */
        if (code != 200) {
            runCatching { conn.errorStream?.close() }
            conn.disconnect()
            Http(code, null, retryAfter)
        } else Http(code, conn.inputStream.bufferedReader().use { it.readText() }, retryAfter)
    } catch (_: Throwable) {
        // Any failure, including one while reading the body, collapses to -1 with no Retry-After.
        Http(-1, null)
    }

    /** Downloads an image into [dest]; rejects non-200 responses, non-image types and bodies over 8 MiB,
     *  and reports success only for more than 1 KiB. */
    fun downloadTo(url: String, dest: File): Boolean = try {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 15_000; c.readTimeout = 20_000
        c.setRequestProperty("User-Agent", UA)
        // Redirects are followed, so the 200 check applies to the final response.
        c.instanceFollowRedirects = true
        if (c.responseCode != 200) {
            runCatching { c.errorStream?.close() }
            c.disconnect()
            false
        } else {
            val type = c.contentType
            // A missing Content-Type is accepted; only an explicit non-image type is rejected.
            if (type != null && !type.startsWith("image/")) {
                runCatching { c.inputStream.close() }
                c.disconnect()
                false
            } else {
                var total = 0L
                c.inputStream.use { input -> dest.outputStream().use { output ->
                    val buffer = ByteArray(16_384)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // The limit is 8,388,608 bytes, checked after each chunk. The thrown error
                        // reaches the catch, which deletes the partly written file and returns
                        // false.
                        if (total > 8L * 1024 * 1024) error("too big")
                        output.write(buffer, 0, read)
                    }
                } }
                // A body of 1,024 bytes or fewer returns false, but dest is not deleted in this
                // branch.
                total > 1_024
            }
        }
    } catch (_: Throwable) { runCatching { dest.delete() }; false }

    /** Honors Retry-After; otherwise exponential backoff from one minute to thirty. */
    fun backoffMs(failures: Int, retryAfterSec: Long?): Long = retryAfterSec?.times(1_000)?.coerceIn(5_000, 3_600_000)
        ?: (60_000L shl (failures - 1).coerceIn(0, 5)).coerceAtMost(1_800_000)

    /** Commons categorymembers query (files and subcategories, up to 40 per page);
     *  [cont] continues from a previous page. */
    fun apiUrl(commonsCategory: String, cont: String?): String {
        // The generator lists both files and subcategories, 40 per page. Thumbnails are requested
        // at 1280 px wide, and metadata is limited to the three fields that parse reads; %7C is an
        // encoded "|".
        val base = "https://commons.wikimedia.org/w/api.php?action=query&format=json" +
            "&generator=categorymembers&gcmtitle=" +
            URLEncoder.encode("Category:$commonsCategory", "UTF-8") +
            "&gcmtype=file%7Csubcat&gcmlimit=40" +
            "&prop=imageinfo&iiprop=url%7Cextmetadata%7Csize&iiurlwidth=1280" +
            "&iiextmetadatafilter=LicenseShortName%7CArtist%7CObjectName"
        // A continuation token from a previous parse result resumes the listing where it stopped.
        return base + if (cont.isNullOrBlank()) "" else
            "&gcmcontinue=" + URLEncoder.encode(cont, "UTF-8")
    }

    /**
     * A blank name is never free. "Public domain" passes, while "Fair use" fails even if other
     * words match.
     */
    fun isFreeLicense(l: String): Boolean =
        l.isNotBlank() && FREE.containsMatchIn(l) && !NON_FREE.containsMatchIn(l)

    /**
     * httpGet and downloadTo send this identifying User-Agent on every request.
     */
    const val UA = "NorletiaPro/3.2.1 (Android browser; Home backgrounds; keyless)"
    const val OPENVERSE_MAX_PAGE = 12

    /** Parses Commons image JSON → backdrops + continue token. */
    fun parse(json: String, category: String): Pair<List<Backdrop>, String?> {
        val root = JSONObject(json)
        // A blank or missing gcmcontinue becomes null, which tells the caller the category is
        // exhausted.
        val cont = root.optJSONObject("continue")?.optString("gcmcontinue")?.takeIf { it.isNotBlank() }
        // Even with no pages, the token is still returned so that paging can continue.
        val pages = root.optJSONObject("query")?.optJSONObject("pages")
            ?: return emptyList<Backdrop>() to cont
        val result = mutableListOf<Backdrop>()
        val keys = pages.keys()
        while (keys.hasNext()) {
            val x = pages.optJSONObject(keys.next()) ?: continue
            val title = x.optString("title")
            val lower = title.lowercase()
            // The extension check is case-insensitive. Subcategory entries have no image
            // extension, so they are skipped here and read by parseSubcats instead.
            if (!(lower.endsWith(".jpg") || lower.endsWith(".jpeg") ||
                    lower.endsWith(".png") || lower.endsWith(".webp"))) continue
            // Only the first imageinfo entry is read.
            val ii = x.optJSONArray("imageinfo")?.optJSONObject(0) ?: continue
            // The scaled thumbnail is preferred, with the original file URL as the fallback.
            val thumb = ii.optString("thumburl").ifBlank { ii.optString("url") }
            if (!thumb.startsWith("https://")) continue
            val em = ii.optJSONObject("extmetadata")
            // A missing LicenseShortName becomes an empty string, which isFreeLicense rejects.
            val license = em?.optJSONObject("LicenseShortName")?.optString("value").orEmpty()
            if (!isFreeLicense(license)) continue
            val rawArtist = em?.optJSONObject("Artist")?.optString("value").orEmpty()
            // The Artist value is HTML, so tags are stripped, runs of whitespace are collapsed and
            // the result is cut to 80 characters. For example, "<b>A</b>\n B" becomes "A B".
            val artist = rawArtist.replace(Regex("<[^>]+>"), "").replace(Regex("\\s+"), " ")
                .trim().take(80)
            result += Backdrop(
                title = title,
                imageUrl = thumb,
                pageUrl = ii.optString("descriptionurl").ifBlank {
                    "https://commons.wikimedia.org/wiki/" + title.replace(' ', '_')
                },
                artist = artist.ifBlank { "Unknown author" },
                license = license,
                category = category,
            )
        }
        return result to cont
    }

    /**
     * Returns names without the "Category:" prefix, so each can be passed straight back to apiUrl,
     * which adds the prefix again.
     */
    fun parseSubcats(json: String): List<String> {
        val pages = JSONObject(json).optJSONObject("query")?.optJSONObject("pages")
            ?: return emptyList()
        return pages.keys().asSequence()
            .mapNotNull { pages.optJSONObject(it) }
            .filter { it.optInt("ns") == 14 } // Category namespace
            .map { it.optString("title").removePrefix("Category:") }
            .filter { it.isNotBlank() }
            .toList()
    }

    /** Stable per-title key for disk filenames (SHA-1 prefix). */
    fun key(title: String): String {
        // Kotlin's toByteArray defaults to UTF-8, so the same title always gives the same digest.
        val d = MessageDigest.getInstance("SHA-1").digest(title.toByteArray())
        // The first 8 digest bytes become 16 lowercase hex characters. "%02x" formats each signed
        // byte within its own width, so -1 becomes "ff".
        return d.take(8).joinToString("") { "%02x".format(it) }
    }
}
