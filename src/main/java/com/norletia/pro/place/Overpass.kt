/*
 * Finds nearby points of interest for one category by sending OpenStreetMap Overpass queries
 * through PlaceNet and turning the JSON reply into distance-sorted Poi records. nearby drives the
 * flow: for each radius in RADII it builds a query with query, tries each mirror in turn through
 * PlaceNet.cached, and feeds the first body it gets to parse. parse computes each element's
 * distance with distance, removes duplicates and sorts with sortByDistance. The radius stops
 * widening once FEW results come back or a radius gets no answer, and the largest batch seen is
 * returned with a stale flag.
 */
package com.norletia.pro.place

import android.content.Context
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Nearby basics — hospital / police / ambulance / garage, plus fire, pharmacy,
 * fuel — straight from OpenStreetMap (Overpass).
 */
object Overpass {

    /**
     * Each filter is an Overpass tag selector; query turns every entry into its own nwr clause in
     * one union, so adding a selector widens the match.
     */
    enum class Cat(val label: String, val emoji: String, val filters: List<String>) {
        HOSPITAL("Hospital", "🏥", listOf("[\"amenity\"~\"^(hospital|clinic)$\"]")),
        POLICE("Police/Thana", "🚓", listOf("[\"amenity\"=\"police\"]")),
        AMBULANCE("Ambulance", "🚑", listOf("[\"emergency\"=\"ambulance_station\"]")),
        GARAGE("Garage", "🔧", listOf("[\"shop\"~\"^(car_repair|motorcycle_repair)$\"]")),
        FIRE("Fire", "🚒", listOf("[\"amenity\"=\"fire_station\"]")),
        PHARMACY("Pharmacy", "💊", listOf("[\"amenity\"=\"pharmacy\"]")),
        FUEL("Fuel", "⛽", listOf("[\"amenity\"=\"fuel\"]")),
    }

    /**
     * id is "type/id" from the OSM element, which parse uses to drop duplicates; distM is metres
     * from the query point.
     */
    data class Poi(
        val id: String, val name: String, val lat: Double, val lon: Double,
        val distM: Double, val phone: String, val hours: String, val kind: String,
        val website: String = "", val source: String = "osm",
    )

    data class Result(val list: List<Poi>, val error: String?, val stale: Boolean)

    // Tried in order; the next mirror is used when one gives no body.
    val ENDPOINTS = listOf(
        "https://overpass-api.de/api/interpreter",
        "https://overpass.kumi.systems/api/interpreter",
        "https://overpass.private.coffee/api/interpreter",
    )
    /**
     * Tried smallest first; FEW is the result count that stops the widening.
     */
    val RADII = listOf(3000, 10_000, 25_000) // widen until "enough"
    const val FEW = 5

    fun query(cat: Cat, lat: Double, lon: Double, radiusM: Int): String {
        // Locale.US keeps a dot as the decimal separator on any device; for example, radius 3000
        // and lat 12.3456789 give "(around:3000,12.34568,…)".
        val around = String.format(Locale.US, "(around:%d,%.5f,%.5f)", radiusM, lat, lon)
        val union = cat.filters.joinToString("") { "nwr$it$around;" }
        // "out center" gives ways and relations a center point, which parse falls back to when an
        // element has no lat/lon of its own.
        return "[out:json][timeout:20];($union);out center tags 80;"
    }

    /** Great-circle (haversine) metres. */
    fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val r = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        // Clamping a into 0..1 stops rounding error from handing asin a value just above 1, which
        // would give NaN.
        return 2 * r * asin(sqrt(a.coerceIn(0.0, 1.0)))
    }

    // A missing or malformed body yields an empty list instead of throwing.
    fun parse(body: String?, lat: Double, lon: Double, cat: Cat): List<Poi> {
        if (body == null) return emptyList()
        val elements = runCatching { JSONObject(body).optJSONArray("elements") }.getOrNull()
            ?: return emptyList()
        val all = mutableListOf<Poi>()
        for (i in 0 until elements.length()) {
            val element = elements.optJSONObject(i) ?: continue
            val c = element.optJSONObject("center")
            // Nodes carry lat/lon directly, while ways and relations only have them under center;
            // with neither, NaN makes the next check skip the element.
            val eLat = if (element.has("lat")) element.optDouble("lat") else c?.optDouble("lat") ?: Double.NaN
            val eLon = if (element.has("lon")) element.optDouble("lon") else c?.optDouble("lon") ?: Double.NaN
            if (eLat.isNaN() || eLon.isNaN()) continue
            val tags = element.optJSONObject("tags") ?: JSONObject()
            // Returns the first non-blank value among the keys, in the order given, so earlier
            // keys take priority.
            fun tag(vararg keys: String): String {
                for (k in keys) { val v = tags.optString(k); if (v.isNotBlank()) return v }
                return ""
            }
            val name = tag("name", "name:en", "official_name", "operator", "brand")
                .ifBlank { "${cat.label} (unnamed)" }
            val phone = tag("phone", "contact:phone", "emergency:phone", "contact:mobile", "mobile")
            val hours = tags.optString("opening_hours")
            val kind = tag("amenity", "emergency", "shop")
            // First website tag that looks like a URL.
            val web = listOf("website", "contact:website", "url")
                .map { tags.optString(it) }
                .firstOrNull { it.startsWith("http") } ?: ""
            all.add(Poi("${element.optString("type")}/${element.optString("id")}",
                name, eLat, eLon, distance(lat, lon, eLat, eLon), phone, hours, kind, web))
        }
        // distinctBy keeps the first element seen for each id.
        return sortByDistance(all.distinctBy { it.id })
    }

    /** Nearest-first (name breaks ties), capped at 60. */
    fun sortByDistance(list: List<Poi>): List<Poi> =
        list.sortedWith(compareBy({ it.distM }, { it.name })).take(60)

    /**
     * Below 1000 the metres are truncated, so 999.9 gives "999 m", while 1500 gives "1.5 km".
     */
    fun formatDistance(m: Double): String =
        if (m < 1000) "${m.toInt()} m" else String.format(Locale.US, "%.1f km", m / 1000)

    suspend fun nearby(ctx: Context, cat: Cat, lat: Double, lon: Double): Result = withContext(Dispatchers.IO) {
        var best = emptyList<Poi>()
        var stale = false
        var answered = false
        for (radiusM in RADII) {
            // Position is rounded to two decimals, so nearby fixes that round the same share a
            // cache key.
            val key = String.format(Locale.US, "op_%s_%.2f_%.2f_%d", cat.name, lat, lon, radiusM)
            val data = "data=" + PlaceNet.enc(query(cat, lat, lon, radiusM))
            var got: PlaceNet.Got? = null
            for ((idx, ep) in ENDPOINTS.withIndex()) {
                // Only the last mirror may return stale data, so fresher mirrors are tried first.
                val g = PlaceNet.cached(ctx, key, ep, data, allowStale = idx == ENDPOINTS.lastIndex)
                if (g.body != null) { got = g; break }
            }
            // If no mirror returns a body at this radius, the wider radii are not tried.
            val g = got ?: break
            answered = true
            if (g.stale) stale = true
            val batch = parse(g.body!!, lat, lon, cat)
            // A wider radius replaces the kept batch only when it finds more places.
            if (batch.size > best.size) best = batch
            if (batch.size >= FEW) break // enough nearby results; don't over-fetch
        }
        when {
            // answered is set only when some mirror returned a body, so an empty list with no
            // error still counts as a real answer.
            !answered -> Result(emptyList(), "Couldn't reach OpenStreetMap. Check the connection and try again.", false)
            else -> Result(best, null, stale) // zero results = valid answer
        }
    }
}
