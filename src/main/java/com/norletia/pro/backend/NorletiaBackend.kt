/*
 * Sends JSON requests over HTTP to a configured backend and builds the bodies for its AI answer,
 * research summary and page-assist endpoints. Each public operation goes through call. It reads
 * the volatile config, opens a connection to the base URL plus path, optionally writes a JSON body
 * and parses the reply as a JSONObject. Failures surface as BackendException carrying a short
 * user-facing message, and health turns any exception into false.
 */
package com.norletia.pro.backend

import com.norletia.pro.search.engine.AResult
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

object NorletiaBackend {

    data class Config(val baseUrl: String = "", val token: String = "") {
        // The backend is switched off, so every request fails as unavailable.
        val configured: Boolean get() = false
    }

    /**
     * Volatile so that a config replaced on one thread is seen by requests on other threads.
     */
    @Volatile
    var config: Config = Config()

    const val ENABLED = false
    const val UNAVAILABLE = "AI service unavailable."

    private fun base(): String = config.baseUrl.trim().trimEnd('/')

    fun isValidUrl(u: String): Boolean =
        u.trim().startsWith("https://") && u.trim().length > 10 && !u.trim().contains(' ')

    class BackendException(msg: String) : Exception(msg)

    fun call(method: String, path: String, body: JSONObject? = null,
             timeoutMs: Int = 30_000): JSONObject {
        // Copied to a local so the configured check and the token come from the same Config
        // instance.
        val cfg = config
        if (!cfg.configured) throw BackendException(UNAVAILABLE)
        val conn = URL(base() + path).openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = method
                connectTimeout = 10_000
                // The connect timeout stays fixed at 10 seconds, and timeoutMs bounds only reads.
                readTimeout = timeoutMs
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "NorletiaPro/3.2")
                if (cfg.token.isNotBlank()) setRequestProperty("Authorization", "Bearer ${cfg.token.trim()}")
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
            }
            val code = conn.responseCode
            // Non-2xx replies are read from errorStream, which can be null, so the text falls back
            // to empty.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // Only 401 and 403 get their own message. Every other non-2xx code maps to
            // UNAVAILABLE, and the body text is not used.
            if (code !in 200..299) throw BackendException(
                if (code == 401 || code == 403) "AI service rejected the token." else UNAVAILABLE
            )
            // An empty 2xx body parses as {}. Text that is not a JSON object makes the JSONObject
            // constructor throw.
            return JSONObject(text.ifBlank { "{}" })
        } finally {
            // Runs on both the success and exception paths.
            conn.disconnect()
        }
    }

    fun health(): Boolean = try {
        // A reply without an "ok" field counts as healthy, because the default is true.
        call("GET", "/v1/health", timeoutMs = 8_000).optBoolean("ok", true)
    } catch (_: Exception) {
        false
    }

    private fun sourcesJson(sources: List<AResult>): JSONArray {
        val a = JSONArray()
        // At most 20 sources are sent, each with its snippet cut to 500 characters, which bounds
        // the request size.
        sources.take(20).forEach {
            a.put(JSONObject()
                .put("title", it.title).put("url", it.url)
                .put("snippet", it.snippet.take(500)).put("source", it.source))
        }
        return a
    }

    fun answer(query: String, lang: String, sources: List<AResult>): Pair<String, List<String>> {
        val body = JSONObject().put("query", query).put("lang", lang).put("sources", sourcesJson(sources))
        val r = call("POST", "/v1/ai/answer", body)
        // A missing citations array gives an empty list, and each entry is converted through
        // optString.
        val cites = r.optJSONArray("citations")?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList()
        return r.optString("answer") to cites
    }

    fun researchSummary(query: String, lang: String, sources: List<AResult>): Pair<String, List<String>> {
        val body = JSONObject().put("query", query).put("lang", lang).put("sources", sourcesJson(sources))
        // Uses a 45-second read timeout instead of call's 30-second default.
        val r = call("POST", "/v1/research/summary", body, timeoutMs = 45_000)
        val facts = r.optJSONArray("keyFacts")?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList()
        return r.optString("summary") to facts
    }

    fun pageAssist(action: String, question: String, url: String, title: String,
                   text: String, lang: String, otherText: String = ""): String {
        // The page text is cut to 24,000 characters and otherText to 12,000 before sending.
        val body = JSONObject()
            .put("action", action).put("question", question)
            .put("url", url).put("title", title)
            .put("text", text.take(24_000))
            .put("lang", lang)
            .put("otherText", otherText.take(12_000))
        return call("POST", "/v1/page/assist", body).optString("answer")
    }
}
