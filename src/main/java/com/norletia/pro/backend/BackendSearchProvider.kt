/*
 * Adapts the backend's search endpoint to the SearchProvider interface for one tab and turns its
 * JSON results into AResult items. The provider reports itself unavailable while NorletiaBackend's
 * config is not configured. Search requests go through NorletiaBackend.call, so a rejected or
 * failed request throws instead of returning results.
 */
package com.norletia.pro.backend

import com.norletia.pro.search.engine.AResult
import com.norletia.pro.search.engine.ProviderKeys
import com.norletia.pro.search.engine.ProviderQuery
import com.norletia.pro.search.engine.ResultKind
import com.norletia.pro.search.engine.SHttp
import com.norletia.pro.search.engine.SearchProvider
import com.norletia.pro.search.engine.parseIsoDate

class BackendSearchProvider(private val tab: String) : SearchProvider {
    override val id = "aviansbackend_$tab"
    override val name = "NorleTia Backend ($tab)"
    override val group = "backend"
    override val kinds = setOf(ResultKind.WEB, ResultKind.NEWS)
    override val pageSize = 20
    override val maxPages = 5
    /**
     * A null reason means the provider is usable. The shared config is read on each access, so
     * replacing NorletiaBackend.config takes effect without recreating the provider.
     */
    override val unavailableReason: String? get() =
        if (NorletiaBackend.config.configured) null else "NorleTia Backend not configured"

    override fun search(q: ProviderQuery, keys: ProviderKeys): List<AResult> {
        val r = NorletiaBackend.call(
            "GET", "/v1/search?q=${SHttp.enc(q.text)}&page=${q.page}&lang=${q.lang}&country=${q.country}&tab=$tab",
            timeoutMs = 12_000)
        // A reply without a "results" array gives an empty list, while exceptions from call reach
        // the caller.
        val arr = r.optJSONArray("results") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // Entries whose url does not start with "http", including a missing url, are dropped,
            // so fewer items than arr.length() can come back.
            val url = o.optString("url"); if (!url.startsWith("http")) return@mapNotNull null
            // An unknown kind falls back to WEB. For example, "news" uppercases to NEWS, but ""
            // makes valueOf throw and yields WEB.
            val kind = runCatching { ResultKind.valueOf(o.optString("kind").uppercase()) }
                .getOrDefault(ResultKind.WEB)
            AResult(source = o.optString("source").ifBlank { "NorleTia Backend" }, sourceType = "backend",
                title = o.optString("title"), url = url, snippet = o.optString("snippet"),
                image = o.optString("image").takeIf { it.startsWith("http") },
                date = parseIsoDate(o.optString("date")), kind = kind, providerId = id)
        }
    }
}
