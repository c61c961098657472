package com.norletia.pro.nextgen

import android.app.Application
import android.content.Context
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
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
        assertEquals("Location unavailable", WeatherRepo.load(ctx, "gps").error)
        assertTrue(WeatherRepo.load(ctx, "Paris|48.85|2.35|||FR").alerts.isEmpty())
    }
}
