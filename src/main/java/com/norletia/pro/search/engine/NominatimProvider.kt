/*
 * Searches OpenStreetMap places through Nominatim and maps each JSON hit to a place result with
 * coordinates and a map link. Only the first page is fetched: the request asks for up to 40 hits,
 * and any later page returns nothing. A null body from SHttp.get yields an empty list.
 */
package com.norletia.pro.search.engine

import org.json.JSONArray

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * OpenStreetMap Nominatim — keyless OSM place search, group `maps`. Single page; "near me"/"nearby"
 * are stripped from the query. Opening hours, phone and website are added only when OSM has them;
 * blank fields are omitted.
 */
class NominatimProvider : SearchProvider {
    override val id = "nominatim"
    override val name = "OpenStreetMap (Nominatim)"
    override val group = "maps"
    override val kinds = setOf(ResultKind.PLACE)
    override val pageSize = 40
    override val maxPages = 1

    override fun search(q: ProviderQuery, keys: ProviderKeys): List<AResult> {
        if (q.page > 0) return emptyList()
        // Strips "near me"/"nearby" in any case, so "Pharmacy NEAR ME" becomes "Pharmacy". A query
        // made only of those words would become blank, so it falls back to the original text.
        val terms = q.text.replace(Regex("\\bnear me\\b|\\bnearby\\b", RegexOption.IGNORE_CASE), "").trim()
            .ifBlank { q.text }
        // Only a two-letter code adds a filter: "DE" gives "&countrycodes=de", while an empty or
        // longer value adds nothing.
        val cc = q.country.lowercase().takeIf { it.length == 2 }?.let { "&countrycodes=$it" } ?: ""
        val body = SHttp.get(
            "https://nominatim.openstreetmap.org/search?q=${SHttp.enc(terms)}" +
                "&format=jsonv2&addressdetails=0&extratags=1&limit=$pageSize$cc",
            headers = mapOf("Accept-Language" to q.lang),
            minIntervalMs = 1_100L,
        ) ?: return emptyList()
        return JSONArray(body).objects().map { o ->
            val lat = o.optString("lat"); val lon = o.optString("lon")
            val tags = o.optJSONObject("extratags")
            // When name is blank, the title is the part of display_name before its first comma.
            AResult(
                source = "OpenStreetMap", sourceType = "place",
                title = o.optString("name").ifBlank { o.optString("display_name").substringBefore(',') },
                url = "https://www.openstreetmap.org/?mlat=$lat&mlon=$lon#map=17/$lat/$lon",
                snippet = o.optString("display_name"),
                category = o.optString("type"), kind = ResultKind.PLACE, providerId = id,
                extra = mapOf(
                    "lat" to lat, "lon" to lon, "type" to o.optString("type"),
                    "hours" to tags?.optString("opening_hours")?.ifBlank { null },
                    "phone" to tags?.optString("phone")?.ifBlank { null },
                    "website" to tags?.optString("website")?.ifBlank { null },
                ).filterValues { it != null }.mapValues { it.value!! },
            )
        }
    }
}
