/*
 * Resolves a place query against the Photon geocoder and turns each GeoJSON feature into a PLACE
 * result that links to openstreetmap.org. Features lacking properties or geometry coordinates are
 * dropped, and a failed fetch gives an empty list.
 */
package com.norletia.pro.search.engine

import org.json.JSONArray
import org.json.JSONObject

/** OpenStreetMap geocoding/POI search via Photon. "near me" and "nearby" are stripped from the query. */
class PhotonProvider : SearchProvider {
    override val id = "photon"
    override val name = "Photon (OSM geocoder)"
    override val group = "maps"
    override val kinds = setOf(ResultKind.PLACE)
    override val pageSize = 30
    override val maxPages = 1

    override fun search(q: ProviderQuery, keys: ProviderKeys): List<AResult> {
        // The URL carries no offset, so any later page would request the same results again; only
        // page 0 is served, matching maxPages 1.
        if (q.page > 0) return emptyList()
        // "pizza near me" is sent as "pizza". If the query was only "nearby", stripping leaves a
        // blank string, and the original text is sent instead.
        val query = q.text.replace(Regex("\\bnear me\\b|\\bnearby\\b", RegexOption.IGNORE_CASE), "").trim()
            .ifBlank { q.text }
        val url = "https://photon.komoot.io/api/?q=${SHttp.enc(query)}&limit=$pageSize"
        val body = SHttp.get(url) ?: return emptyList()
        return (JSONObject(body).optJSONArray("features") ?: JSONArray()).objects().mapNotNull { f ->
            val props = f.optJSONObject("properties") ?: return@mapNotNull null
            val coords = f.optJSONObject("geometry")?.optJSONArray("coordinates") ?: return@mapNotNull null
            // GeoJSON coordinates are ordered [lon, lat]
            val lon = coords.optDouble(0); val lat = coords.optDouble(1)
            // The parts are joined in a fixed order, skipping blanks, so street "Main St" and city
            // "Springfield" alone give "Main St, Springfield". This address also becomes the title
            // when name is blank.
            val address = listOf("street", "city", "state", "country").mapNotNull { props.optString(it).takeIf { s -> s.isNotBlank() } }.joinToString(", ")
            val name = props.optString("name").ifBlank { address }
            AResult(
                providerId = id,
                source = "OpenStreetMap (Photon)",
                sourceType = "place",
                title = name,
                url = "https://www.openstreetmap.org/?mlat=$lat&mlon=$lon#map=17/$lat/$lon",
                snippet = address,
                category = props.optString("osm_value"),
                kind = ResultKind.PLACE,
                extra = mapOf("lat" to lat.toString(), "lon" to lon.toString(), "type" to props.optString("osm_value"))
            )
        }
    }
}
