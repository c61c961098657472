// Stand-in for the US National Weather Service alerts API (api.weather.gov/alerts/active?point=lat,lon) that the
// home weather alerts read: the active alerts in stubs/data/weather-gov/alerts.json whose "bbox"
// ([west, south, east, north]) holds the point, as GeoJSON.
package com.norletia.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object WeatherGov : StubHandler {
    override fun handle(ex: HttpExchange) {
        if (ex.requestURI.rawPath != "/alerts/active") return ex.json(404, JSONObject().put("title", "Not Found").put("status", 404))
        val pt = ex.query()["point"].orEmpty().split(',').mapNotNull { it.trim().toDoubleOrNull() }
        if (pt.size != 2) return ex.json(400, JSONObject().put("title", "Bad Request").put("status", 400))
        val (lat, lon) = pt
        val all = JSONObject(File(StubServer.data, "weather-gov/alerts.json").readText()).getJSONArray("features")
        val hits = (0 until all.length()).map { all.getJSONObject(it) }.filter { f ->
            val b = f.getJSONArray("bbox")
            lon >= b.getDouble(0) && lat >= b.getDouble(1) && lon <= b.getDouble(2) && lat <= b.getDouble(3)
        }
        ex.send(200, "application/geo+json", JSONObject().put("type", "FeatureCollection").put("features", JSONArray(hits)).toString().toByteArray())
    }
}
