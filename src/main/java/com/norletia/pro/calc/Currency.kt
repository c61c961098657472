package com.norletia.pro.calc

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Currency rate parsing/conversion/cache used by the currency converter. */
object Currency {
    val common = listOf("INR", "USD", "EUR", "GBP", "BDT", "AED", "SAR", "JPY", "CNY", "AUD", "CAD", "SGD", "NPR", "PKR", "LKR", "CHF", "MYR", "THB", "KRW", "RUB")

    /** Extract the rates map from a JSON response; empty if it can't be parsed. */
    fun parse(json: String): Map<String, Double> = runCatching {
        val o = JSONObject(json).getJSONObject("rates")
        // getDouble throws on any non-numeric rate, and runCatching then makes the whole result
        // empty.
        o.keys().asSequence().associateWith { o.getDouble(it) }
    }.getOrDefault(emptyMap())

    /**
     * amount in `from` -> value in `to`, using rates quoted against a common base.
     */
    fun convert(rates: Map<String, Double>, amount: Double, from: String, to: String): Double? {
        // An unknown code on either side yields null, not zero.
        val f = rates[from] ?: return null
        val t = rates[to] ?: return null
        // With USD=1 and INR=83, 166 INR gives 166 / 83 * 1 = 2 USD.
        return amount / f * t                                // f,t are units-per-base, so this converts via the base
    }

    /**
     * Returns (rates, status). Uses the cache if <24h old, otherwise falls back to the last
     * cached rates, if any.
     */
    suspend fun rates(ctx: Context): Pair<Map<String, Double>, String> = withContext(Dispatchers.IO) {
        val prefs = ctx.getSharedPreferences("norletia_fx", Context.MODE_PRIVATE)
        val cached = prefs.getString("json", null)
        val at = prefs.getLong("at", 0L)
        // 24 hours is 86,400,000 ms; a missing timestamp reads as 0, so that cache counts as
        // stale.
        if (cached != null && System.currentTimeMillis() - at < 24 * 3_600_000L) {
            return@withContext parse(cached) to "rates cached"
        }
        // Stale cached rates are still returned; only the status text differs.
        cached?.let { parse(it) to "offline — last saved rates" } ?: (emptyMap<String, Double>() to "no rates (offline)")
    }
}
