/*
 * Tests city geocoding, WeatherRepo.load, and LiveLocation's naming of a location fix.
 * Weather.geocode returns a place whose encoded form feeds WeatherRepo.load, while the value "gps"
 * asks load to use the device location instead. The last test changes NextGen's weather settings
 * and LiveLocation's state, and restores them in its finally block.
 */
package com.norletia.pro.nextgen

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WeatherRepoTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    /** A typed city is found, and the home weather loads its conditions and the country's alerts. */
    @Test fun typedCityGetsWeatherAndAlerts() = runBlocking {
        val place = Weather.geocode("miami")!!
        assertEquals("Miami, Florida, US", place.name)
        val r = WeatherRepo.load(ctx, place.encode(), force = true)
        assertNull(r.error)
        assertEquals("Partly cloudy", r.now!!.description)
        assertEquals("US National Weather Service", r.alertsSource)
        assertEquals("Heat Advisory issued for Miami-Dade", r.alerts.single().headline)
    }

    /** Unknown cities give no place; GPS without the location permission reports it. */
    @Test fun noPlaceNoWeather() = runBlocking {
        assertNull(Weather.geocode("Nowhereville"))
        // This test grants no location permission, so the "gps" load reports an error.
        assertEquals("Location unavailable", WeatherRepo.load(ctx, "gps").error)
        // A place passed in its encoded form, without geocoding, loads with an empty alert list.
        assertTrue(WeatherRepo.load(ctx, "Paris|48.85|2.35|||FR").alerts.isEmpty())
    }

    /** The clock's place line follows the device location: with no platform geocoder data the reverse geocoders
     *  name it; a fix far from any place leaves the line saying so. */
    @Test fun clockPlaceIsNamedByTheReverseGeocoder() {
        // The current weather settings are saved here so the finally block can restore them.
        val was = NextGen.weatherEnabled to NextGen.weatherPlace
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = shadowOf(ctx.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        // Stopping LiveLocation before setting the last known location, then starting it again,
        // makes it pick up the new fix when it starts.
        fun fixAt(lat: Double, lon: Double, t: Long) {
            LiveLocation.stop()
            lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER)
                .apply { latitude = lat; longitude = lon; accuracy = 100f; time = t })
            LiveLocation.start(ctx)
        }
        // Polls against the real clock because the lookup may finish off the main thread. Each
        // pass idles the main looper so posted results are delivered. After 15 seconds it gives up
        // and leaves the failure to the next assertion.
        fun until(done: () -> Boolean) {
            val end = System.currentTimeMillis() + 15_000
            while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        }
        try {
            NextGen.updateWeather(true, "gps")
            // A fix far out at sea, with no nearby place to name.
            fixAt(10.0, -150.0, System.currentTimeMillis())
            until { LiveLocation.status.value == "Place name unavailable (offline?)" }
            assertEquals("Place name unavailable (offline?)", LiveLocation.status.value)
            // The timestamp is one second later so this fix is newer than the first one.
            fixAt(48.857, 2.352, System.currentTimeMillis() + 1_000)
            until { LiveLocation.place.value != null }
            assertEquals("Paris, Île-de-France", LiveLocation.place.value?.name)
            assertEquals("FR", LiveLocation.place.value?.countryCode)
        } finally {
            // Turns location off through setUserOff, then clears the userOff flag directly so that
            // later tests do not inherit it.
            LiveLocation.setUserOff(ctx, true); LiveLocation.userOff = false
            NextGen.updateWeather(was.first, was.second)
        }
    }
}
