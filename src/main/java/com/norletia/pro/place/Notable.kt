/*
 * Finds Wikipedia articles near a coordinate through the geosearch API and turns them into titled
 * mobile links sorted by distance. load normalizes the language, fetches through PlaceNet.cached,
 * and parses the body with parseGeo. If the local-language wiki returns nothing, it retries the
 * English one.
 */
package com.norletia.pro.place

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.Locale

/**
 * Статьи Википедии рядом с точкой (geosearch): до 12 ближайших, по возрастанию расстояния.
 */
object Notable {
    data class Spot(
        val title: String,
        val distM: Double,
        val url: String
    )

    /**
     * Returns empty for a null body, unparseable JSON or a missing query.geosearch. Entries with
     * blank titles are dropped, and a missing dist becomes 0.0.
     */
    fun parseGeo(body: String?, lang: String): List<Spot> {
        val arr = try {
            if (body == null) return emptyList()
            JSONObject(body).optJSONObject("query")?.optJSONArray("geosearch")
        } catch (e: Throwable) {
            null
        } ?: return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            .mapNotNull { o ->
                val title = o.optString("title")
                if (title.isBlank()) null
                else Spot(
                    title, o.optDouble("dist", 0.0),
                    // мобильная ссылка на статью: пробелы → '_', '+' от кодировщика → %20
                    "https://" + lang + ".m.wikipedia.org/wiki/" +
                        PlaceNet.enc(title.replace(' ', '_')).replace("+", "%20")
                )
            }
            .sortedBy { it.distM }
            .take(12)
    }

    /**
     * Coordinates are formatted to five decimals, joined by an encoded '|' (%7C, escaped as %%7C
     * in the format string). The radius of 10000 and the limit of 12 are fixed.
     */
    fun url(lang: String, lat: Double, lon: Double): String =
        String.format(
            Locale.US,
            "https://%s.wikipedia.org/w/api.php?action=query&list=geosearch&gscoord=%.5f%%7C%.5f&gsradius=10000&gslimit=12&format=json",
            lang, lat, lon
        )

    suspend fun load(ctx: Context, lat: Double, lon: Double, lang: String): List<Spot> = withContext(Dispatchers.IO) {
        // For example, "pt-BR" becomes "pt" and a blank value becomes "en".
        val l = lang.ifBlank { "en" }.lowercase(Locale.US).substringBefore('-')
        // The cache key rounds coordinates to two decimals, so nearby points share one cached
        // response even though the request itself uses five decimals.
        var res = parseGeo(
            PlaceNet.cached(ctx, String.format(Locale.US, "geo_%s_%.2f_%.2f", l, lat, lon), url(l, lat, lon)).body,
            l
        )
        // Пусто в локальном разделе → запасной английский.
        if (res.isEmpty() && l != "en") {
            res = parseGeo(
                PlaceNet.cached(ctx, String.format(Locale.US, "geo_en_%.2f_%.2f", lat, lon), url("en", lat, lon)).body,
                "en"
            )
        }
        res
    }

    /** The Wikidata page of an item id such as "Q90". */
    fun wikidataUrl(qid: String): String = "https://www.wikidata.org/wiki/" + PlaceNet.enc(qid.trim())

}
