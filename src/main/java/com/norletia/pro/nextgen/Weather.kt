/*
 * Looks up places and their current weather over HTTP and turns the JSON replies into Place and
 * Now values. Every network call goes through get, which yields a body or null. geocode, reverse
 * and current then pass that body to a pure parse function wrapped in runCatching, so a malformed
 * reply becomes null instead of an exception. reverse tries Photon first and asks Nominatim only
 * when Photon gives no body or no usable place. A Place can be flattened to a pipe-separated
 * string with encode and rebuilt with decode; current reads only its coordinates and name.
 */
package com.norletia.pro.nextgen

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale

import org.json.JSONObject

/**
 * Weather engine for the location widget — reverse geocode (Photon, with
 * Nominatim fallback) + Open-Meteo current conditions (no API key).
 *
 * Every parser returns null on missing shape.
 */
object Weather {

    /**
     * Sent as the User-Agent header on every request made through get.
     */
    const val UA = "NorletiaPro/3.2 (Android browser; weather widget)"

    /** Re-fetch current weather every 30 min. */
    const val WEATHER_TTL_MS = 30 * 60 * 1000L

    /** Picked location. `district`/`state` are the admin divisions. */
    data class Place(
        val name: String,
        val lat: Double,
        val lon: Double,
        val district: String = "",
        val state: String = "",
        val countryCode: String = "",
    ) {
        /**
         * Any pipe inside a field becomes a space, so the separator count stays fixed, e.g.
         * Place("Oslo, NO", 59.91, 10.75, "Oslo", "Oslo", "NO") encodes to "Oslo,
         * NO|59.91|10.75|Oslo|Oslo|NO".
         */
        fun encode(): String =
            listOf(name, lat, lon, district, state, countryCode)
                .joinToString("|") { it.toString().replace("|", " ") }

        companion object {
            /**
             * Reverses encode; at least name, lat and lon must be present, and fields past the
             * sixth are ignored.
             */
            fun decode(s: String): Place? {
                val parts = s.split('|')
                // A string with no pipes, such as "Oslo", splits into one part and gives null.
                if (parts.size < 3) return null
                val name = parts[0]
                // A non-numeric coordinate rejects the whole string rather than defaulting to
                // zero.
                val lat = parts[1].toDoubleOrNull() ?: return null
                val lon = parts[2].toDoubleOrNull() ?: return null
                // Older or shorter encodings that stop after lon still decode, with blank admin
                // fields.
                val district = parts.getOrElse(3) { "" }
                val state = parts.getOrElse(4) { "" }
                val cc = parts.getOrElse(5) { "" }
                return Place(name, lat, lon, district, state, cc)
            }
        }
    }

    /** Current conditions. */
    data class Now(
        val place: String,
        val tempC: Double,
        val code: Int,
        val windKmh: Double,
        val observedAt: String,
        val feelsLikeC: Double? = null,
        val humidity: Int? = null,
        val highC: Double? = null,
        val lowC: Double? = null,
        val fetchedAt: Long = System.currentTimeMillis(),
    ) {
        /**
         * Recomputed from code on each read; it is not stored in the data class fields.
         */
        val description: String get() = describe(code)
    }

    // ── GET ──────────────────────────────────────────────────────────────
    /**
     * GETs [u] with the widget's User-Agent and returns the body of a 2xx answer; any other
     * status, a timeout or a network failure gives null.
     */
    internal fun get(u: String, timeoutMs: Int = 10_000, accept: String? = null): String? = runCatching {
        // Only http and https URLs give an HttpURLConnection, so any other scheme throws
        // ClassCastException, which runCatching turns into null.
        val c = (URL(u).openConnection() as HttpURLConnection).apply {
            connectTimeout = timeoutMs; readTimeout = timeoutMs
            setRequestProperty("User-Agent", UA)
            if (accept != null) setRequestProperty("Accept", accept)
        }
        // The finally block disconnects even when reading the body throws, and the exception still
        // reaches runCatching.
        try {
            // Reading responseCode sends the request; a non-2xx status such as 404 returns null
            // without reading any body.
            if (c.responseCode !in 200..299) null
            else c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally { c.disconnect() }
    }.getOrNull()

    // ── Geocoding ────────────────────────────────────────────────────────
    /** Forward geocoding (typed place) via Open-Meteo's geocoder.
     *  Returns null if the lookup fails. */
    fun geocode(city: String): Place? {
        val clean = city.trim()
        // Form-encodes the query, so "New York" is sent as "New+York" and characters like "&"
        // cannot break the URL.
        val enc = URLEncoder.encode(clean, "UTF-8")
        val body = get("https://geocoding-api.open-meteo.com/v1/search?count=1&language=en&format=json&name=$enc")
            ?: return null
        // Malformed JSON makes JSONObject throw, which becomes null here.
        return runCatching { parseGeocode(body) }.getOrNull()
    }

    /** Pure: parse a forward-geocode JSON body (visible for unit tests). */
    fun parseGeocode(body: String): Place? {
        val j = JSONObject(body)
        val results = j.optJSONArray("results")
        // optJSONObject(0) is null for an empty results array, so an unknown place ends as null.
        val r = if (results != null) results.optJSONObject(0) else null
        if (r == null) return null
        // With name "Paris", admin1 "Île-de-France" and country_code "FR", the label is "Paris,
        // Île-de-France, FR"; blank parts are dropped.
        val label = listOf(r.optString("name"), r.optString("admin1"), r.optString("country_code"))
            .filter { it.isNotBlank() }
            .distinct() // admin1 can mirror name, collapse duplicates
            .joinToString(", ")
        // org.json's optDouble yields NaN for a missing key, so coordinates are not checked here.
        val lat = r.optDouble("latitude")
        val lon = r.optDouble("longitude")
        // Without a secondary division the district falls back to the place's own name.
        val admin2 = r.optString("admin2").ifBlank { r.optString("name") }
        val admin1 = r.optString("admin1")
        // Locale.US keeps case mapping fixed whatever the device locale is, so "tr" always becomes
        // "TR".
        val cc = r.optString("country_code").uppercase(Locale.US)
        return Place(label, lat, lon, admin2, admin1, cc)
    }

    // ── Reverse geocoding ────────────────────────────────────────────────
    /** Reverse-geocode map-centre coords to a Place. Photon (properties.city)
     *  → Nominatim fallback. */
    fun reverse(lat: Double, lon: Double): Place? {
        // Primary: Photon.
        val photon = get("https://photon.komoot.io/reverse?lat=$lat&lon=$lon&lang=en")
        if (photon != null) {
            // A parse failure or a null result falls through to Nominatim, just like a failed
            // request.
            val p = runCatching { parsePhoton(photon, lat, lon) }.getOrNull()
            if (p != null) return p
        }
        // Fallback: Nominatim.
        val nom = get("https://nominatim.openstreetmap.org/reverse?format=jsonv2&zoom=10&addressdetails=1&accept-language=en&lat=$lat&lon=$lon")
        if (nom != null) {
            val p = runCatching { parseNominatim(nom, lat, lon) }.getOrNull()
            if (p != null) return p
        }
        // Null only when both services fail or neither reply names a place or state.
        return null
    }

    /** Pure: parse Photon `{features:[{properties:{city,county,name,state,countrycode}}]}`. */
    fun parsePhoton(body: String, lat: Double, lon: Double): Place? {
        val j = JSONObject(body)
        val features = j.optJSONArray("features")
        val feat = if (features != null) features.optJSONObject(0) else null
        // Null when features is missing, empty, or its first entry has no properties.
        val props = feat?.optJSONObject("properties") ?: return null
        // First non-blank of city → county → name.
        val base = props.optString("city")
            .ifBlank { props.optString("county") }
            .ifBlank { props.optString("name") }
        val state = props.optString("state")
        val country = props.optString("countrycode").uppercase(Locale.US)
        // A reply with a country code but no place or state is rejected, so reverse can try the
        // fallback.
        if (base.isBlank() && state.isBlank()) return null
        // distinct merges equal parts, so city "Berlin" with state "Berlin" gives "Berlin", not
        // "Berlin, Berlin".
        val name = listOf(base, state).filter { it.isNotBlank() }.distinct().joinToString(", ")
        // The county wins as district; without it the district repeats base.
        val district = if (props.optString("county").isBlank()) base else props.optString("county")
        return Place(name, lat, lon, district, state, country)
    }

    /** Pure: parse Nominatim `{address:{city,town,village,county,state_district,state,country_code}}`. */
    fun parseNominatim(body: String, lat: Double, lon: Double): Place? {
        // Unlike Photon, only the address object is required; the first matching key supplies the
        // name.
        val a = JSONObject(body).optJSONObject("address") ?: return null
        // First non-blank of city → town → village → county → state_district.
        val key = listOf("city", "town", "village", "county", "state_district")
            .map { a.optString(it) }
            .firstOrNull { it.isNotBlank() }
            ?: ""
        val state = a.optString("state")
        // Same rejection rule as parsePhoton: at least a locality or a state must exist.
        if (key.isBlank() && state.isBlank()) return null
        val name = listOf(key, state).filter { it.isNotBlank() }.distinct().joinToString(", ")
        // District order is state_district, then county, then the chosen locality name.
        val district = a.optString("state_district").ifBlank { a.optString("county") }
            .ifBlank { key }
        return Place(name, lat, lon, district, state, a.optString("country_code").uppercase(Locale.US))
    }

    // ── Current weather ──────────────────────────────────────────────────
    /** Open-Meteo current conditions for a Place. Returns null on failure. */
    fun current(p: Place): Now? {
        // forecast_days=1 asks for a single day, whose daily values parseForecast reads at index
        // 0.
        val u = "https://api.open-meteo.com/v1/forecast?latitude=${p.lat}&longitude=${p.lon}" +
            "&current=temperature_2m,apparent_temperature,relative_humidity_2m,weather_code,wind_speed_10m" +
            "&daily=temperature_2m_max,temperature_2m_min&forecast_days=1&timezone=auto"
        val body = get(u) ?: return null
        // The Now carries the Place's own name, not anything from the response.
        return runCatching { parseForecast(body, p.name) }.getOrNull()
    }

    /** Pure: parse an Open-Meteo forecast body (visible for unit tests). */
    fun parseForecast(body: String, placeName: String, now: Long = System.currentTimeMillis()): Now? {
        val j = JSONObject(body)
        val c = j.optJSONObject("current") ?: return null
        // Without current temperature the body is treated as unusable, while the other current
        // fields are optional.
        if (!c.has("temperature_2m")) return null
        val d = j.optJSONObject("daily")
        // Gives null when daily is missing, the array is empty, or its first value is JSON null,
        // rather than NaN.
        fun dailyFirst(key: String): Double? =
            d?.optJSONArray(key)?.takeIf { it.length() > 0 && !it.isNull(0) }?.optDouble(0)
        // fetchedAt takes the now parameter so tests can fix the timestamp.
        return Now(
            place = placeName,
            tempC = c.optDouble("temperature_2m"),
            code = c.optInt("weather_code"),
            windKmh = c.optDouble("wind_speed_10m"),
            observedAt = c.optString("time"),
            feelsLikeC = if (c.has("apparent_temperature")) c.optDouble("apparent_temperature") else null,
            humidity = if (c.has("relative_humidity_2m")) c.optInt("relative_humidity_2m") else null,
            highC = dailyFirst("temperature_2m_max"),
            lowC = dailyFirst("temperature_2m_min"),
            fetchedAt = now,
        )
    }

    /** WMO weather-code → short description. */
    fun describe(code: Int): String = when (code) {
        // Codes not listed fall to the else branch, e.g. 42 gives "Weather code 42".
        0 -> "Clear sky"; 1 -> "Mainly clear"; 2 -> "Partly cloudy"; 3 -> "Overcast"
        45, 48 -> "Fog"; 51, 53, 55 -> "Drizzle"; 56, 57 -> "Freezing drizzle"
        61, 63, 65 -> "Rain"; 66, 67 -> "Freezing rain"; 71, 73, 75, 77 -> "Snow"
        80, 81, 82 -> "Rain showers"; 85, 86 -> "Snow showers"
        95 -> "Thunderstorm"; 96, 99 -> "Thunderstorm with hail"
        else -> "Weather code $code"
    }

    /** Small emoji for a code. */
    fun emoji(code: Int): String = when {
        code == 0 || code == 1 -> "\u2600\uFE0F"                 // clear / mainly clear
        code == 2 -> "\u26C5"                                     // partly cloudy
        code == 3 -> "\u2601\uFE0F"                               // overcast
        code == 45 || code == 48 -> "\uD83C\uDF2B\uFE0F"          // fog
        // Whole ranges are matched here, so freezing drizzle and freezing rain, 56 to 67, share
        // the rain icon.
        code in 51..67 || code in 80..82 -> "\uD83C\uDF27\uFE0F"  // drizzle / rain
        code in 71..77 || code in 85..86 -> "\u2744\uFE0F"        // snow
        code in 95..99 -> "\u26C8\uFE0F"                          // thunderstorm
        else -> "\uD83C\uDF21\uFE0F"                              // fallback / unknown
    }
}
