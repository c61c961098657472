// Stand-in for the Wikipedia and Wikidata lookups of the place sheet: en.wikipedia.org's geosearch
// (/w/api.php?action=query&list=geosearch&gscoord=lat|lon&gsradius=&gslimit=) and page summary
// (/api/rest_v1/page/summary/<Title>) over the articles of stubs/data/wikipedia/en.json, and www.wikidata.org's
// wbgetentities (ids, props=sitelinks|claims, sitefilter) over stubs/data/wikipedia/wikidata.json.
package com.norletia.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.net.URLDecoder
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers Wikipedia geosearch and page-summary requests, and Wikidata wbgetentities requests, from
 * JSON files that are re-read on every call. Geosearch ranks articles by haversine distance on a
 * 6,371 km sphere and keeps those within a radius clamped to 10–10,000 m.
 */
object Wikipedia : StubHandler {
    private fun articles() = JSONArray(File(StubServer.data, "wikipedia/en.json").readText()).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    override fun handle(ex: HttpExchange) {
        val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
        val path = ex.requestURI.rawPath
        val q = ex.query()
        when {
            host == "www.wikidata.org" && path == "/w/api.php" && q["action"] == "wbgetentities" -> entities(ex, q)
            path == "/w/api.php" && q["action"] == "query" && q["list"] == "geosearch" -> geosearch(ex, q)
            path.startsWith("/api/rest_v1/page/summary/") -> summary(ex, URLDecoder.decode(path.removePrefix("/api/rest_v1/page/summary/").replace("+", "%2B"), "UTF-8").replace('_', ' '))
            else -> ex.json(400, JSONObject().put("error", JSONObject().put("code", "badvalue").put("info", "Unsupported request")))
        }
    }

    private fun geosearch(ex: HttpExchange, q: Map<String, String>) {
        val c = q["gscoord"].orEmpty().split('|').mapNotNull { it.toDoubleOrNull() }
        if (c.size != 2) return ex.json(200, JSONObject().put("error", JSONObject().put("code", "invalid-coord").put("info", "Invalid coordinate provided")))
        val radius = (q["gsradius"]?.toDoubleOrNull() ?: 500.0).coerceIn(10.0, 10_000.0)
        // The pageid here is the title's hash masked to 24 bits, not the article's real Wikipedia
        // page id.
        val hits = articles().filter { it.optString("type") != "disambiguation" }
            .map { it to distance(c[0], c[1], it.getDouble("lat"), it.getDouble("lon")) }
            .filter { it.second <= radius }.sortedBy { it.second }.take(q["gslimit"]?.toIntOrNull() ?: 10)
            .map { (a, d) -> JSONObject().put("pageid", a.getString("title").hashCode() and 0xffffff).put("ns", 0).put("title", a.getString("title"))
                .put("lat", a.getDouble("lat")).put("lon", a.getDouble("lon")).put("dist", (d * 10).roundToInt() / 10.0).put("primary", "") }
        ex.json(200, JSONObject().put("batchcomplete", "").put("query", JSONObject().put("geosearch", JSONArray(hits))))
    }

    private fun summary(ex: HttpExchange, title: String) {
        // Titles match here ignoring case, whereas Wikipedia treats all but the first letter of a
        // title as case-sensitive.
        val a = articles().firstOrNull { it.getString("title").equals(title, ignoreCase = true) }
            ?: return ex.json(404, JSONObject().put("type", "https://mediawiki.org/wiki/HyperSwitch/errors/not_found").put("title", "Not found.").put("detail", "Page or revision not found."))
        val t = a.getString("title"); val slug = t.replace(' ', '_')
        ex.json(200, JSONObject().put("type", a.optString("type", "standard")).put("title", t).put("extract", a.getString("extract"))
            .put("wikibase_item", a.optString("wikidata")).put("lang", "en")
            .put("content_urls", JSONObject().put("desktop", JSONObject().put("page", "https://en.wikipedia.org/wiki/$slug"))
                .put("mobile", JSONObject().put("page", "https://en.m.wikipedia.org/wiki/$slug"))))
    }

    private fun entities(ex: HttpExchange, q: Map<String, String>) {
        val data = JSONObject(File(StubServer.data, "wikipedia/wikidata.json").readText())
        val props = q["props"].orEmpty().split('|').toSet()
        val sites = q["sitefilter"]?.split('|')?.toSet()
        val out = JSONObject()
        for (id in q["ids"].orEmpty().split('|').filter { it.isNotEmpty() }) {
            val e = data.optJSONObject(id) ?: run { out.put(id, JSONObject().put("id", id).put("missing", "")); null } ?: continue
            val item = JSONObject().put("type", "item").put("id", id)
            if ("sitelinks" in props) {
                val links = JSONObject(); val sl = e.getJSONObject("sitelinks")
                sl.keys().forEach { site -> if (sites == null || site in sites) links.put(site, JSONObject().put("site", site).put("title", sl.getString(site)).put("badges", JSONArray())) }
                item.put("sitelinks", links)
            }
            if ("claims" in props) {
                val claims = JSONObject(); val cl = e.getJSONObject("claims")
                // Each property here gets exactly one statement with a string datavalue and no
                // statement id, unlike Wikidata, which can list several statements per property
                // and types each datavalue by the property's datatype.
                cl.keys().forEach { p ->
                    val value = cl.getString(p)
                    claims.put(p, JSONArray().put(JSONObject().put("type", "statement").put("rank", "normal").put("mainsnak", JSONObject()
                        .put("snaktype", "value").put("property", p).put("datavalue", JSONObject().put("value", value).put("type", "string")))))
                }
                item.put("claims", claims)
            }
            out.put(id, item)
        }
        ex.json(200, JSONObject().put("entities", out).put("success", 1))
    }

    private fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1); val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * 6_371_000.0 * asin(sqrt(a.coerceIn(0.0, 1.0)))
    }
}
