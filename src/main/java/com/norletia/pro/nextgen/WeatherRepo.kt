package com.norletia.pro.nextgen

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Single, cached source of weather: place, current conditions and alerts,
 *  kept in shared preferences and reused across loads. */
object WeatherRepo {

    data class Result(
        val place: Weather.Place?,
        val now: Weather.Now?,
        val alerts: List<WeatherAlerts.Alert>,
        val alertsSource: String?,
        /** Set when we couldn't produce current weather at all (no network AND no
         *  cached copy, or location unavailable). */
        val error: String?,
    )

    private const val PREFS = "norletia_weather"

    /** Every resolve/read/write step runs under one mutex, so concurrent callers
     *  share one fetch and one cache. */
    private val lock = Mutex()

    /**
     * Preference reads and network fetches block, so the work runs on the IO dispatcher.
     */
    suspend fun load(ctx: Context, stored: String, force: Boolean = false): Result = withContext(Dispatchers.IO) {
        lock.withLock {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        val place: Weather.Place? = resolvePlace(ctx, stored, prefs)
        if (place == null) {
            // Returning here leaves withLock normally, and the mutex is released.
            return@withContext Result(
                null, null, emptyList(), null,
                error = if (stored == "gps") "Location unavailable" else "Weather unavailable",
            )
        }
        val key = place.encode()
        // One timestamp drives both the freshness check and the alert expiry filter, so both use
        // the same instant.
        val nowMs = System.currentTimeMillis()

        // Resolve the weather cache-first: a fresh cached copy, else a fetch, else
        // whatever cached copy there is.
        val now = readNow(prefs, key)
            ?.takeIf { !force && nowMs - it.fetchedAt < 30 * 60_000L }
            ?: (runCatching { Weather.current(place) }.getOrNull()
                ?.also { writeNow(prefs, key, it) }
                ?: readNow(prefs, key))
        // This is set only when both the fetch and the cached copy gave nothing.
        val weatherError = if (now == null) "Weather unavailable" else null

        // Warnings come only from a source covering the country, else none.
        // The disk copy isn't trusted past 15 min, and Force Refresh always goes out fresh.
        val source = WeatherAlerts.sourceFor(place.countryCode)
        val alerts = (readAlerts(prefs, key, if (force) 0L else 15 * 60_000L)
        // If the fetch fails, nothing is cached and the list is empty.
            ?: runCatching { if (source == null) emptyList() else WeatherAlerts.forPlace(place) }.getOrNull()
                ?.also { writeAlerts(prefs, key, it) })
            .orEmpty()
            // Expired warnings are dropped, regardless of the cache TTL.
            .filter { it.expires == 0L || it.expires > nowMs }

            return@withContext Result(place, now, alerts, source, weatherError)
        }
    }

    /** The place, or null when it can't be determined: no permission, or no fix and no cached place. */
    private fun resolvePlace(ctx: Context, stored: String, prefs: SharedPreferences): Weather.Place? {
        // A stored place is decoded directly and needs no location permission.
        if (stored != "gps") return Weather.Place.decode(stored)
        if (ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) return null
        // The live fix first, then the newest last known fix from the system.
        LiveLocation.place.value?.let { return it }
        // Without a LocationManager, even a cached GPS place is not returned.
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        // A provider that throws, for example for lack of permission, is skipped instead of
        // failing the whole lookup.
        val loc = listOf(LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER, LocationManager.GPS_PROVIDER)
            .mapNotNull { p -> runCatching { lm.getLastKnownLocation(p) }.getOrNull() }.maxByOrNull { it.time }
            ?: return prefs.getString("gpsPlace", null)?.let { Weather.Place.decode(it) }
        // This rounds to two decimals, so 51.5074 becomes 5150.74, then 5151, then 51.51. Fixes in
        // the same cell share one key.
        val lat = Math.round(loc.latitude * 100) / 100.0      // ~1 km
        val lon = Math.round(loc.longitude * 100) / 100.0
        val locKey = "$lat,$lon"
        // A fix in the same cell as last time reuses the stored place and skips the reverse
        // lookup.
        if (prefs.getString("gpsKey", null) == locKey) {
            prefs.getString("gpsPlace", null)?.let { Weather.Place.decode(it)?.let { p -> return p } }
        }
        val place = runCatching { Weather.reverse(lat, lon) }.getOrNull()
            ?: Weather.Place("Your area", lat, lon)
        // The chosen place is stored under the cell key, including the "Your area" fallback. It is
        // reused until the fix moves to another cell.
        prefs.edit().putString("gpsKey", locKey).putString("gpsPlace", place.encode()).apply()
        return place
    }

    private fun readNow(p: SharedPreferences, key: String): Weather.Now? = runCatching {
        val j = JSONObject(p.getString("now", null) ?: "{}")
        // One slot holds the cached weather, so a different place misses the cache and overwrites
        // it on the next write.
        if (j.optString("key") != key) return@runCatching null
        Weather.Now(
            place = j.getString("place"), tempC = j.getDouble("t"), code = j.getInt("c"),
            windKmh = j.getDouble("w"), observedAt = j.optString("obs"),
            feelsLikeC = j.optDouble("f").takeIf { !java.lang.Double.isNaN(it) },
            humidity = j.optInt("h", -1).takeIf { it >= 0 },
            // These fields may be absent from the cache; missing means null.
            highC = j.optDouble("hi").takeIf { !java.lang.Double.isNaN(it) },
            lowC = j.optDouble("lo").takeIf { !java.lang.Double.isNaN(it) },
            fetchedAt = j.getLong("at"),
        )
    }.getOrNull()

    private fun writeNow(p: SharedPreferences, key: String, n: Weather.Now) {
        p.edit().putString("now", JSONObject().put("key", key).put("place", n.place).put("t", n.tempC)
            .put("c", n.code).put("w", n.windKmh).put("obs", n.observedAt).put("at", n.fetchedAt)
            .apply {
                // Optional fields are written only when present.
                n.feelsLikeC?.let { put("f", it) }
                n.humidity?.let { put("h", it) }
                n.highC?.let { put("hi", it) }
                n.lowC?.let { put("lo", it) }
            }
            .toString()).apply()
    }

    private fun readAlerts(p: SharedPreferences, key: String, ttlMs: Long): List<WeatherAlerts.Alert>? = runCatching {
        val j = JSONObject(p.getString("alerts", null) ?: "{}")
        // A TTL of 0 always rejects the cache, because the elapsed time is never below zero. A
        // missing "at" throws and also yields null.
        if (j.optString("key") != key || System.currentTimeMillis() - j.getLong("at") >= ttlMs) return@runCatching null
        val arr = j.getJSONArray("list")
        (0 until arr.length()).map { i ->
            val a = arr.getJSONObject(i)
            // Only the headline is required; the other fields default to empty.
            WeatherAlerts.Alert(a.getString("h"), a.optString("e"), a.optString("s"), a.optString("a"), a.optLong("x"),
                a.optString("ar"), a.optString("d"), a.optString("l"), a.optString("src"))
        }
    }.getOrNull()

    private fun writeAlerts(p: SharedPreferences, key: String, list: List<WeatherAlerts.Alert>) {
        val arr = JSONArray()
        list.forEach {
            arr.put(
                JSONObject().put("h", it.headline).put("e", it.event).put("s", it.severity)
                    .put("a", it.authority).put("x", it.expires)
                    // Descriptions are capped at 4000 characters to keep the cache small.
                    .put("ar", it.areaDesc).put("d", it.description.take(4000)).put("l", it.link).put("src", it.source)
            )
        }
        // "at" is the time of writing, so the 15-minute TTL counts from when the list was stored.
        p.edit().putString("alerts", JSONObject().put("key", key).put("at", System.currentTimeMillis()).put("list", arr).toString()).apply()
    }
}
