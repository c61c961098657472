// Stand-in for Google's keyless translate endpoints the app calls (translate/FullPageTranslate.kt, the Translate
// selection sheet, search/QueryTranslit.kt): translate.googleapis.com/translate_a/t?client=gtx and
// clients5.google.com/translate_a/t?client=dict-chrome-ex (q in the query or as repeated form fields of a POST;
// one answer per q, in order: ["text","src"] each when sl=auto, a flat pair for a single q, bare strings when sl
// is given) and translate.googleapis.com/translate_a/single?dt=t ([[["text","orig",null,null,10],…],null,"src"],
// one segment a sentence). No translation package is served here, so this translates word by word over the small
// glossary stubs/data/translate/glossary.json (one row a word, one column a language); words it lacks are kept, and
// the source language (sl=auto) is the column holding most of the text's words ("und" when none).
package com.norletia.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

object Translate : StubHandler {
    private val WORD = Regex("[\\p{L}']+|[^\\p{L}']+")
    private val SENTENCE = Regex("[^.!?]+[.!?]*\\s*|[.!?]+\\s*")

    private fun glossary(): List<JSONObject> = JSONArray(File(StubServer.data, "translate/glossary.json").readText())
        .let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    private fun form(s: String?) = (s ?: "").split('&').filter { it.isNotEmpty() }
        .map { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

    /** The language whose column holds most of [text]'s words, or "und". */
    private fun guess(text: String, rows: List<JSONObject>): String {
        val words = WORD.findAll(text).map { it.value.lowercase() }.filter { it[0].isLetter() }.toList()
        val langs = rows.firstOrNull()?.keys()?.asSequence()?.toList().orEmpty()
        return langs.map { l -> l to words.count { w -> rows.any { it.optString(l).equals(w, true) } } }
            .filter { it.second > 0 }.maxByOrNull { it.second }?.first ?: "und"
    }

    private fun translate(text: String, sl: String, tl: String, rows: List<JSONObject>): String =
        WORD.findAll(text).joinToString("") { m ->
            val w = m.value
            if (!w[0].isLetter()) return@joinToString w
            val row = rows.firstOrNull { it.optString(sl).equals(w, true) } ?: rows.firstOrNull { r -> r.keys().asSequence().any { r.optString(it).equals(w, true) } }
            val t = row?.optString(tl)?.takeIf { it.isNotEmpty() } ?: return@joinToString w
            when {
                w.length > 1 && w == w.uppercase() -> t.uppercase()
                w[0].isUpperCase() -> t.replaceFirstChar { it.uppercase() }
                else -> t
            }
        }

    override fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        val params = form(ex.requestURI.rawQuery) + (if (ex.requestMethod == "POST") form(ex.body()) else emptyList())
        val p = params.toMap()
        val texts = params.filter { it.first == "q" }.map { it.second }
        val tl = p["tl"]?.takeIf { it.isNotBlank() } ?: return ex.text(400, "Bad Request: tl")
        if (texts.isEmpty()) return ex.text(400, "Bad Request: q")
        val sl = p["sl"] ?: "auto"
        val rows = glossary()
        val host = (ex.requestHeaders.getFirst("Host") ?: "").substringBefore(':').lowercase()
        when {
            path == "/translate_a/t" -> {
                val out = texts.map { t ->
                    val src = if (sl == "auto") guess(t, rows) else sl
                    val tr = translate(t, src, tl, rows)
                    if (sl == "auto") JSONArray().put(tr).put(src) else tr
                }
                ex.json(200, if (out.size == 1 && out[0] is JSONArray) out[0] else JSONArray(out))
            }
            path == "/translate_a/single" && host == "translate.googleapis.com" -> {
                val text = texts.joinToString("\n")
                val src = if (sl == "auto") guess(text, rows) else sl
                val segs = SENTENCE.findAll(text).map { s ->
                    JSONArray().put(translate(s.value, src, tl, rows)).put(s.value).put(JSONObject.NULL).put(JSONObject.NULL).put(10)
                }.toList()
                ex.json(200, JSONArray().put(JSONArray(segs)).put(JSONObject.NULL).put(src))
            }
            else -> ex.text(404, "Not Found")
        }
    }
}
