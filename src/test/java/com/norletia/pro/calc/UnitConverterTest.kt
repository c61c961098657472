/*
 * Exercises Currency against rates seeded directly into its SharedPreferences cache, then the
 * Units helpers for length, temperature, fuel, number base and litres to kilograms. Robolectric
 * supplies the real Context that the preferences need. The currency test depends on the order of
 * its steps: it seeds fresh rates, converts, then ages the cache and reads again.
 */
package com.norletia.pro.calc

import android.app.Application
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UnitConverterTest {
    /** The converter pane's currency tab converts with the cached rates; stale ones still serve, marked offline. */
    @Test fun currencyFromCachedRates() = runBlocking {
        val ctx = RuntimeEnvironment.getApplication()
        val fx = ctx.getSharedPreferences("norletia_fx", 0)
        // Seeds the cache that Currency.rates reads: a JSON rates map keyed by currency code, plus
        // a save time of now so the rates count as fresh.
        fx.edit().putString("json", "{\"rates\":{\"USD\":1,\"INR\":83}}").putLong("at", System.currentTimeMillis()).commit()
        val (rates, note) = Currency.rates(ctx)
        assertEquals("rates cached", note)
        // 166 INR at 83 per USD gives 166 / 83 = 2 USD. A code missing from the map, such as EUR,
        // yields null.
        assertEquals(2.0, Currency.convert(rates, 166.0, "INR", "USD")!!, 1e-9)
        assertNull(Currency.convert(rates, 1.0, "EUR", "USD"))
        // Setting the save time to 0 makes the cache old. The rates are still returned, but the
        // note switches to the offline wording.
        fx.edit().putLong("at", 0).commit()
        assertEquals("offline — last saved rates", Currency.rates(ctx).second)
    }

    /** Units, temperature, fuel, number base and weight ↔ volume. */
    @Test fun unitRules() {
        assertEquals("1.609344", Units.fmt(Units.convert("length", 1.0, "mi", "km")))
        assertEquals(373.15, Units.convert("temp", 212.0, "f", "k"), 1e-9)
        // 8 litres per 100 km is 100 / 8 = 12.5 km per litre.
        assertEquals(12.5, Units.convert("fuel", 8.0, "l100", "kmpl"), 1e-9)
        // The 0x prefix is accepted on hex input: 0xff is 255, which is eight ones in base 2.
        assertEquals("11111111", Units.base("0xff", 16, 2))
        // A digit outside the source base, here a 2 in binary, gives null.
        assertNull(Units.base("12", 2, 10))
        assertEquals("2847", Units.base("0b1f", 16, 10))   // hex digits 0b1f, not a binary prefix
        // 2 litres at a density of 0.91 kg per litre is 1.82 kg.
        assertEquals("1.82", Units.fmt(Units.litresToKg(2.0, 0.91)))
    }
}
