package com.norletia.pro.nextgen

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Live place name from the device location, for display only.
 *
 * Watches a coarse provider, reverse-geocodes accepted fixes to
 * "Town, District, State" (platform Geocoder first, then Weather.reverse),
 * and remembers the last named place for the next cold start.
 */
object LiveLocation {

    private const val TAG = "NorletiaLocation"
    private const val PREFS = "norletia_weather"

    /** Minimum time between provider updates while locating (2 minutes). */
    const val MIN_TIME_MS = 120_000L
    /** Re-geocode only after at least this much movement (metres). */
    const val MIN_DISTANCE_M = 500.0

    /** The live place, or null until first resolved. */
    private val _place = MutableStateFlow<Weather.Place?>(null)
    val place: StateFlow<Weather.Place?> = _place.asStateFlow()

    /** Short human status text ("Locating…", "Location is off"), or null. */
    private val _status = MutableStateFlow<String?>(null)
    val status: StateFlow<String?> = _status.asStateFlow()

    private var listener: LocationListener? = null
    private var manager: LocationManager? = null
    @Volatile var userOff = false

    /**
     * With one thread, lookups run one at a time in the order fixes were accepted.
     */
    private val io = Executors.newSingleThreadExecutor { r ->
        Thread(r, "norletia-location").apply { isDaemon = true }
    }
    @Volatile private var lastResolved: Fix? = null
    data class Fix(val lat: Double, val lon: Double, val accuracyM: Float, val timeMs: Long)
    @Volatile private var lastFix: Fix? = null

    // LRU cache of resolved places keyed by ~100 m cell, capped at 48 entries.
    private val cache = object : LinkedHashMap<String, Weather.Place>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Weather.Place>?) =
            size > 48
    }

    /** True when weather is on, the place is set to GPS and the user hasn't switched location off. */
    fun wanted(): Boolean = NextGen.weatherEnabled && NextGen.weatherPlace == "gps" && !userOff

    /** True while the listener is registered and the user hasn't switched location off. */
    val isOn: Boolean get() = !userOff && listener != null

    fun loadSwitch(ctx: Context) {
        userOff = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean("user_off", false)
    }

    /** The user's location on/off switch, persisted. Turning it off stops
        updates and clears the place; turning it on resumes locating. */
    fun setUserOff(ctx: Context, off: Boolean) {
        // This is set before start/stop so that wanted() inside start sees the new value.
        userOff = off
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean("user_off", off).apply()
        if (off) {
            stop()
            _place.value = null
            _status.value = "Location off · tap to turn on"
        } else {
            _status.value = "Locating…"
            start(ctx)
        }
    }

    /** True when the network or GPS provider is enabled. */
    fun providerOn(ctx: Context): Boolean {
        return try {
            val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
                lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
        } catch (_: Throwable) { false }
    }

    /** True when ACCESS_COARSE_LOCATION is granted. */
    fun hasPermission(ctx: Context) =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /** Begin (or resume) watching — only if wanted. Safe to call repeatedly. */
    fun start(context: Context) {
        // The application context keeps the listener and the executor task from holding an
        // Activity.
        val ctx = context.applicationContext
        if (!wanted()) {
            stop()                          // honour a switch change immediately
            if (userOff) _status.value = "Location off · tap to turn on"
            return
        }
        if (!hasPermission(ctx)) {
            _status.value = "Location permission is off"
            stop()
            return
        }
        // This guard keeps repeated calls from registering a second listener.
        if (listener != null) return                 // already running

        // Restore the last place instantly(ish) so the header isn't blank.
        if (_place.value == null) restoreLast(ctx)

        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: run {
            _status.value = "Location unavailable"; return
        }
        val providers = try {
            lm.getProviders(true)
        } catch (_: Throwable) {
            emptyList()
        }
        val provider = pickProvider(providers, Build.VERSION.SDK_INT) ?: run {
            _status.value = "Location is off"; return
        }

        val listener = object : LocationListener {
            override fun onLocationChanged(loc: Location) {
                onLocation(ctx, loc)
            }
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {
                // A place already shown stays visible when the provider turns off.
                if (_place.value == null) _status.value = "Location is off"
            }
            @Deprecated("platform")
            override fun onStatusChanged(p: String?, status: Int, extras: Bundle?) {}
        }

        try {
            // Distance filtering happens later in shouldResolve, so minDistance is 0. Callbacks
            // run on the main thread.
            lm.requestLocationUpdates(provider, MIN_TIME_MS, 0f, listener, Looper.getMainLooper())
            // The listener is stored only after registration succeeds, so a failed attempt leaves
            // isOn false and a later start tries again.
            this.listener = listener
            this.manager = lm
            if (_place.value == null) _status.value = "Locating…"
            android.util.Log.i(TAG, "updates on ($provider, ${MIN_TIME_MS / 1000}s)")
        } catch (t: Throwable) {
            android.util.Log.w(TAG, "requestLocationUpdates failed: $t")
            _status.value = "Location unavailable"
            return
        }

        // Seed from the most recent fix any enabled provider already has,
        // so the first name appears immediately instead of after the first tick.
        try {
            // Each provider is read separately so one throwing provider doesn't discard the
            // others. The newest fix by time wins.
            val best = providers
                .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
                .maxByOrNull { it.time }
            if (best != null) onLocation(ctx, best)
        } catch (_: Throwable) {}

        // Also ask for a fresh fix where the platform supports it.
        if (Build.VERSION.SDK_INT >= 30 && provider != LocationManager.PASSIVE_PROVIDER) {
            try {
                lm.getCurrentLocation(provider, null, ctx.mainExecutor) { loc ->
                    if (loc != null) onLocation(ctx, loc)
                }
            } catch (_: Throwable) {}
        }
    }

    fun stop() {
        val l = listener ?: return
        runCatching { manager?.removeUpdates(l) }
        listener = null
        manager = null
        android.util.Log.i(TAG, "updates off")
    }

    private fun onLocation(ctx: Context, loc: Location) {
        // Drop implausible fixes, then re-geocode only when there is no place
        // yet or the position moved far enough.
        val fix = Fix(
            lat = loc.latitude,
            lon = loc.longitude,
            accuracyM = if (loc.hasAccuracy()) loc.accuracy else 1000f,
            timeMs = loc.time,
        )
        if (!acceptFix(lastFix, fix)) return
        lastFix = fix
        // With no place yet every accepted fix is geocoded. Once a place exists, a new lookup
        // needs at least MIN_DISTANCE_M of movement from the last resolved fix.
        if (!shouldResolve(lastResolved, fix) && _place.value != null) return
        lastResolved = fix
        io.execute { resolve(ctx, fix) }
    }

    private fun resolve(ctx: Context, fix: Fix) {
        val key = cellKey(fix.lat, fix.lon)
        // The map is access-ordered, so even a get reorders entries and needs the lock.
        val place = synchronized(cache) { cache[key] }
            ?: geocodeAndroid(ctx, fix)
            ?: runCatching { Weather.reverse(round2(fix.lat), round2(fix.lon)) }.getOrNull()
        if (place == null) {
            // Nothing known yet for this spot (fresh install + no network).
            if (_place.value == null && !userOff) _status.value = "Place name unavailable (offline?)"
            // Clearing this makes shouldResolve return true for the next accepted fix, so a failed
            // lookup is retried instead of waiting for 500 m of movement.
            lastResolved = null            // allow retry on the next fix
            return
        }
        synchronized(cache) { cache[key] = place }
        // Store and persist only when the place differs from the current one by equals, so
        // repeated lookups of the same place cause no writes.
        if (!userOff && _place.value != place) {
            _place.value = place
            _status.value = null
            // Remember it for the next cold start (the instant-restore path).
            runCatching {
                ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString("gpsKey", "${place.lat},${place.lon}")
                    .putString("gpsPlace", place.encode()).apply()
            }
            android.util.Log.i(TAG, "place → ${place.name}")
        }
    }

    /** Platform reverse geocoding; null when unavailable or nothing usable comes back. */
    private fun geocodeAndroid(ctx: Context, fix: Fix): Weather.Place? {
        return runCatching {
            // runCatching is inline, so these returns leave geocodeAndroid with null and don't
            // pass through getOrNull.
            if (!Geocoder.isPresent()) return null
            val list = @Suppress("DEPRECATION")
                Geocoder(ctx, Locale.getDefault()).getFromLocation(fix.lat, fix.lon, 1)
            val a = list?.firstOrNull() ?: return null
            // When only subAdminArea exists, locality and district are both that value.
            // formatPlace then shows it once.
            val locality = a.locality ?: a.subLocality ?: a.subAdminArea
            val district = a.subAdminArea ?: a.locality
            val name = formatPlace(locality, district, a.adminArea)
            if (name.isBlank()) return null
            Weather.Place(
                name, round2(fix.lat), round2(fix.lon),
                district ?: "", a.adminArea ?: "",
                (a.countryCode ?: "").uppercase(Locale.US),
            )
        }.getOrNull()
    }

    /** Compose "Town, District, State" from the parts that exist, dropping
        case-insensitive duplicates and empties. */
    fun formatPlace(locality: String?, district: String?, state: String?): String {
        val parts = ArrayList<String>(3)
        for (p in listOf(locality, district, state)) {
            val t = p?.trim().orEmpty()
            if (t.isEmpty()) continue
            // The first spelling wins: ("A", "a", "B") → "A, B".
            if (parts.none { it.equals(t, ignoreCase = true) }) parts.add(t)
        }
        return parts.joinToString(", ")
    }

    /**
     * Three decimals of latitude is about 111 m, e.g. 12.34567,77.12345 → "12.346,77.123".
     * Locale.US keeps the dot separator so the key doesn't change with the device locale.
     */
    fun cellKey(lat: Double, lon: Double) =
        String.format(Locale.US, "%.3f,%.3f", lat, lon)

    /**
     * Two decimals, e.g. 12.3456 → 1234.56 → 1235 → 12.35. Math.round rounds halves toward
     * positive infinity.
     */
    fun round2(v: Double) = Math.round(v * 100) / 100.0

    /** Plausibility gate for a fresh fix: rejects NaN and 0,0 positions,
        samples older than the last accepted fix, and fixes whose accuracy
        is more than three times worse than the last one while the move
        stays within their own error radius. */
    fun acceptFix(prev: Fix?, next: Fix): Boolean {
        // && binds tighter than ||, so only the exact 0,0 pair is rejected, not every position on
        // the equator or the prime meridian.
        if (next.lat.isNaN() || next.lon.isNaN() || next.lat == 0.0 && next.lon == 0.0) return false
        if (prev == null) return true
        // Refuse backward-in-time samples.
        if (next.timeMs < prev.timeMs) return false
        val moved = distanceMeters(prev.lat, prev.lon, next.lat, next.lon)
        // A much less accurate fix that moved less than its own error is noise.
        if (next.accuracyM > prev.accuracyM.coerceAtLeast(1f) * 3 &&
            moved < next.accuracyM
        ) return false
        return true
    }

    /** Great-circle distance in metres (haversine). */
    fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val r = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val h = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLon / 2) * sin(dLon / 2)
        // Rounding can push h slightly above 1, and asin would then return NaN.
        return 2 * r * asin(sqrt(h.coerceIn(0.0, 1.0)))
    }

    /** Only re-geocode when we have no place yet or we've moved at least MIN_DISTANCE_M. */
    fun shouldResolve(prev: Fix?, next: Fix): Boolean {
        if (prev == null) return true
        return distanceMeters(prev.lat, prev.lon, next.lat, next.lon) >= MIN_DISTANCE_M
    }

    private fun restoreLast(ctx: Context) {
        runCatching {
            val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("gpsPlace", null) ?: return
            val p = Weather.Place.decode(raw) ?: return
            _place.value = p
        }
    }

    /** Provider choice: `fused` on API 31+, else network, else passive. */
    fun pickProvider(enabled: Collection<String>, sdk: Int): String? = when {
        // FUSED_PROVIDER exists only from API 31.
        sdk >= 31 && enabled.contains(LocationManager.FUSED_PROVIDER) -> LocationManager.FUSED_PROVIDER
        enabled.contains(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
        enabled.contains(LocationManager.PASSIVE_PROVIDER) -> LocationManager.PASSIVE_PROVIDER
        else -> null
    }
}
