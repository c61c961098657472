// Stand-in for the reverse geocoders the home clock's place line asks after the platform Geocoder
// (nextgen/Weather.kt reverse): Photon (photon.komoot.io/reverse?lat=&lon=, a GeoJSON FeatureCollection) and
// Nominatim (nominatim.openstreetmap.org/reverse?format=jsonv2&lat=&lon=, one place with its address, or
// {"error":"Unable to geocode"}). Both answer the nearest place of the Open-Meteo stand-in's own
// stubs/data/open-meteo/places.json within 50 km of the point (great-circle distance), nothing farther.
package com.norletia.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

object ReverseGeocode : StubHandler {
    private const val RADIUS_KM = 50.0

    private fun km(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val h = sin(Math.toRadians(lat2 - lat1) / 2).let { it * it } +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(Math.toRadians(lon2 - lon1) / 2).let { it * it }
        return 2 * 6371.0 * asin(sqrt(h.coerceIn(0.0, 1.0)))
    }

    override fun handle(ex: HttpExchange) {
        val host = (ex.requestHeaders.getFirst("Host") ?: "").substringBefore(':').lowercase()
        val q = ex.query()
        if (ex.requestURI.rawPath != "/reverse") return ex.text(404, "Not Found")
        val lat = q["lat"]?.toDoubleOrNull(); val lon = q["lon"]?.toDoubleOrNull()
        if (lat == null || lon == null || lat !in -90.0..90.0 || lon !in -180.0..180.0)
            return if (host == "photon.komoot.io") ex.json(400, JSONObject().put("message", "invalid lat/lon"))
            else ex.json(400, JSONObject().put("error", JSONObject().put("code", 400).put("message", "Parameter 'lat' / 'lon' invalid")))
        val all = JSONArray(File(StubServer.data, "open-meteo/places.json").readText())
        val near = (0 until all.length()).map { all.getJSONObject(it) }
            .map { it to km(lat, lon, it.getDouble("latitude"), it.getDouble("longitude")) }
            .filter { it.second <= RADIUS_KM }.minByOrNull { it.second }?.first
        if (host == "photon.komoot.io") {
            val features = JSONArray()
            // Every hit here is an OSM relation of type city, whatever the place, and carries no
            // OSM id; real Photon reports each feature's own OSM type and kind, with osm_id and
            // osm_key.
            if (near != null) features.put(JSONObject().put("type", "Feature")
                .put("geometry", JSONObject().put("type", "Point").put("coordinates", JSONArray().put(near.getDouble("longitude")).put(near.getDouble("latitude"))))
                .put("properties", JSONObject().put("osm_type", "R").put("type", "city").put("name", near.getString("name"))
                    .put("city", near.getString("name")).put("county", near.optString("admin2").ifEmpty { null })
                    .put("state", near.optString("admin1")).put("countrycode", near.getString("country_code"))))
            return ex.json(200, JSONObject().put("type", "FeatureCollection").put("features", features))
        }
        if (near == null) return ex.json(200, JSONObject().put("error", "Unable to geocode"))
        val address = JSONObject().put("city", near.getString("name")).put("county", near.optString("admin2").ifEmpty { null })
            .put("state", near.optString("admin1")).put("country_code", near.getString("country_code").lowercase())
        // The category, type and addresstype are the same for every place here; real Nominatim
        // gives each place its own and also returns place_id, osm_id and boundingbox, which this
        // answer lacks.
        ex.json(200, JSONObject().put("lat", near.getDouble("latitude").toString()).put("lon", near.getDouble("longitude").toString())
            .put("category", "boundary").put("type", "administrative").put("addresstype", "city").put("name", near.getString("name"))
            .put("display_name", listOf(near.getString("name"), near.optString("admin1"), near.getString("country_code"))
                .filter { it.isNotEmpty() }.distinct().joinToString(", "))
            .put("address", address))
    }
}
