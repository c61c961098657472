// Stand-in for Open-Meteo's geocoder (geocoding-api.open-meteo.com/v1/search) and forecast API
// (api.open-meteo.com/v1/forecast) that the home weather reads. Places come from stubs/data/open-meteo/places.json
// (name prefix match, like the real geocoder); the forecast is worked out from the coordinates (warmer near the
// equator), with the fields the app asks for.
package com.norletia.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.math.abs
import kotlin.math.round
import org.json.JSONArray
import org.json.JSONObject

/**
 * The forecast ignores the current=, daily=, timezone= and forecast_days= parameters the real API
 * honours. It always sends the same fixed current fields, one day of highs and lows at t±4, and
 * GMT. The real API returns only the fields asked for, seven days by default.
 */
object OpenMeteo : StubHandler {
    override fun handle(ex: HttpExchange) {
        val q = ex.query()
        when (ex.requestURI.rawPath) {
            "/v1/search" -> search(ex, q["name"].orEmpty().trim(), q["count"]?.toIntOrNull() ?: 10)
            "/v1/forecast" -> forecast(ex, q["latitude"]?.toDoubleOrNull(), q["longitude"]?.toDoubleOrNull())
            else -> ex.json(404, JSONObject().put("error", true).put("reason", "Not Found"))
        }
    }

    private fun search(ex: HttpExchange, name: String, count: Int) {
        if (name.length < 2) return ex.json(200, JSONObject().put("generationtime_ms", 0.1))
        val all = JSONArray(File(StubServer.data, "open-meteo/places.json").readText())
        val hits = (0 until all.length()).map { all.getJSONObject(it) }
            .filter { it.optString("name").startsWith(name, ignoreCase = true) }.take(count)
        val out = JSONObject().put("generationtime_ms", 0.1)
        if (hits.isNotEmpty()) out.put("results", JSONArray(hits))
        ex.json(200, out)
    }

    private fun forecast(ex: HttpExchange, lat: Double?, lon: Double?) {
        if (lat == null || lon == null || abs(lat) > 90 || abs(lon) > 180)
            return ex.json(400, JSONObject().put("error", true).put("reason", "Latitude and longitude must be given"))
        val t = round((30 - abs(lat) * 0.45) * 10) / 10
        val time = LocalDateTime.now(ZoneOffset.UTC).withSecond(0).withNano(0).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
        ex.json(200, JSONObject()
            .put("latitude", lat).put("longitude", lon).put("timezone", "GMT")
            .put("current", JSONObject().put("time", time).put("temperature_2m", t).put("apparent_temperature", t - 1.5)
                .put("relative_humidity_2m", 60).put("weather_code", 2).put("wind_speed_10m", 11.5))
            .put("daily", JSONObject().put("time", JSONArray().put(time.take(10)))
                .put("temperature_2m_max", JSONArray().put(t + 4)).put("temperature_2m_min", JSONArray().put(t - 4))))
    }
}
