// Stand-in for the iTunes Search API (itunes.apple.com/search?term=&entity=&limit=) that music library cleanup
// asks for missing covers: the entries of stubs/data/itunes/catalogue.json whose artist, track and album names
// hold every word of the term, of the asked entity (song: tracks; album: collections; default: all), up to limit.
package com.norletia.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object ITunesSearch : StubHandler {
    override fun handle(ex: HttpExchange) {
        if (ex.requestURI.rawPath != "/search") return ex.text(404, "Not Found")
        val q = ex.query()
        val words = q["term"].orEmpty().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val limit = (q["limit"]?.toIntOrNull() ?: 50).coerceIn(1, 200)
        val all = JSONArray(File(StubServer.data, "itunes/catalogue.json").readText())
        val hits = (0 until all.length()).map { all.getJSONObject(it) }.filter { e ->
            val kind = when (q["entity"]) { "song" -> e.optString("kind") == "song"; "album" -> e.optString("wrapperType") == "collection"; else -> true }
            val text = listOf("artistName", "trackName", "collectionName").joinToString(" ") { e.optString(it) }.lowercase()
            kind && words.isNotEmpty() && words.all { it in text }
        }.take(limit)
        ex.send(200, "text/javascript; charset=utf-8", JSONObject().put("resultCount", hits.size).put("results", JSONArray(hits)).toString().toByteArray())
    }
}
