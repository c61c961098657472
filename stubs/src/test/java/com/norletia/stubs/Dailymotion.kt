// Stand-in for the Dailymotion Data API (api.dailymotion.com) that the music app's "Up next" list asks:
// /video/<id>/related gives the other videos of stubs/data/dailymotion/videos.json sharing a tag with <id> (most
// shared first; 404 error object for an unknown id), /videos?search= the videos whose title words or tags hold a
// word of the query (most words first). Both honour fields (only those keys, nested ones flat as "owner.screenname",
// as the real API answers), limit and family_filter=true (explicit videos left out).
package com.norletia.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object Dailymotion : StubHandler {
    private val RELATED = Regex("/video/([^/]+)/related")

    override fun handle(ex: HttpExchange) {
        val q = ex.query()
        val all = JSONArray(File(StubServer.data, "dailymotion/videos.json").readText()).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        fun tags(o: JSONObject) = o.getJSONArray("tags").let { t -> (0 until t.length()).map { t.getString(it).lowercase() }.toSet() }
        val path = ex.requestURI.rawPath
        val found = RELATED.matchEntire(path)?.let { m ->
            val seed = all.find { it.getString("id") == m.groupValues[1] } ?: return ex.json(404, JSONObject().put("error",
                JSONObject().put("code", 404).put("message", "Can not find the object with id=\"${m.groupValues[1]}\"").put("type", "not_found")))
            all.filter { it !== seed }.map { it to (tags(it) intersect tags(seed)).size }
        } ?: if (path == "/videos") {
            val words = (q["search"] ?: "").lowercase().split(Regex("\\W+")).filter { it.isNotEmpty() }
            all.map { o -> o to words.count { w -> w in tags(o) || w in o.getString("title").lowercase().split(Regex("\\W+")) } }
        } else return ex.json(404, JSONObject().put("error", JSONObject().put("code", 404).put("message", "Unrecognized path").put("type", "not_found")))
        val list = found.filter { (o, n) -> n > 0 && !(q["family_filter"] == "true" && o.optBoolean("explicit")) }
            .sortedByDescending { it.second }.map { it.first }
        val limit = (q["limit"]?.toIntOrNull() ?: 10).coerceIn(1, 100)
        val fields = (q["fields"] ?: "id,title").split(',').filter { it.isNotBlank() }
        val rows = list.take(limit).map { o ->
            JSONObject().apply {
                fields.forEach { f ->
                    val parts = f.split('.')
                    val v = parts.dropLast(1).fold(o as JSONObject?) { acc, k -> acc?.optJSONObject(k) }?.opt(parts.last())
                    put(f, v ?: JSONObject.NULL)
                }
            }
        }
        ex.json(200, JSONObject().put("page", 1).put("limit", limit).put("has_more", list.size > limit).put("list", JSONArray(rows)))
    }
}
