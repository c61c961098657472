/*
 * Queries the Jooble jobs API with a JSON POST and maps the returned jobs into job results through
 * jobResult and JobText.extras. A location is taken from the query filters, and the page is sent
 * 1-based. The connection is always disconnected, and a non-2xx reply is raised as
 * ProviderHttpException rather than returned as an empty list.
 */
package com.norletia.pro.search.engine

import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class JoobleJobsProvider : SearchProvider {
    override val id = "jooble"; override val name = "Jooble Jobs API"; override val group = "jobs"
    override val kinds = setOf(ResultKind.JOB); override val pageSize = 20; override val maxPages = 10
    override val keyFields = listOf("API key"); override val keyHelp = "Request a free key at jooble.org/api/about."

    override fun search(q: ProviderQuery, keys: ProviderKeys): List<AResult> {
        // A "state:" filter wins over a "country:" one. For example, ["country:us", "state:CA"]
        // gives "CA", and with neither the location is an empty string.
        val loc = (q.filters.firstOrNull { it.startsWith("state:") }?.removePrefix("state:")
            ?: q.filters.firstOrNull { it.startsWith("country:") }?.removePrefix("country:") ?: "")
        // The page is converted to 1-based and sent as a string, so page 0 is sent as "1".
        val body = JSONObject()
            .put("keywords", q.text).put("location", loc)
            .put("page", (q.page + 1).toString()).toString()
        // Jooble takes the key in the path and the query as a JSON POST body
        val conn = URL("https://jooble.org/api/${SHttp.enc(keys.get(id, "API key"))}").openConnection() as HttpURLConnection
        // The finally block disconnects even when writing, the status check or reading throws.
        val text = try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 10_000
            conn.readTimeout = 12_000
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Linux; Android 14) NorletiaPro/3.0 (+https://search-aggregator.example; search aggregator)",
            )
            // The body must be written before responseCode is read, because reading the status
            // sends the request.
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            if (conn.responseCode !in 200..299) throw ProviderHttpException(conn.responseCode)
            conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            conn.disconnect()
        }
        // A missing "jobs" array gives no results. "updated" is cut to its first 19 characters
        // (date and time to the second), and "Z" is appended so the value is parsed as UTC.
        return (JSONObject(text).optJSONArray("jobs") ?: JSONArray()).objs()
            .map { jj ->
                jobResult(
                    this, "Jooble · ${jj.optString("source")}",
                    jj.optString("title"), jj.optString("link"), jj.optString("snippet"),
                    parseIsoDate("${jj.optString("updated").take(19)}Z"),
                    JobText.extras(
                        jj.optString("company"), jj.optString("location"),
                        listOf(jj.optString("type")), "", jj.optString("salary"),
                        description = jj.optString("snippet"),
                    ),
                )
            }
    }
}
