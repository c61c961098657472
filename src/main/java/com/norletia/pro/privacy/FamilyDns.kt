package com.norletia.pro.privacy

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Family-safe DNS check for Safe mode: asks Cloudflare's family resolver (DoH JSON), which answers
 * 0.0.0.0 for adult and malware hosts. Answers are cached for an hour.
 */
object FamilyDns {

    const val ENDPOINT = "https://family.cloudflare-dns.com/dns-query"
    private const val TTL_MS = 60 * 60 * 1000L

    private val cache = ConcurrentHashMap<String, Pair<Boolean, Long>>()
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "family-dns").apply { isDaemon = true } }

    /** True when the family resolver blocks [host] (blocking network call). */
    fun blocked(host: String): Boolean {
        val h = host.trim().lowercase(Locale.ROOT)
        if (h.isBlank()) return false
        cache[h]?.let { if (it.second > System.currentTimeMillis()) return it.first }
        val c = URL("$ENDPOINT?name=${URLEncoder.encode(h, "UTF-8")}&type=A").openConnection() as HttpURLConnection
        val body = try {
            c.connectTimeout = 4_000; c.readTimeout = 4_000
            c.setRequestProperty("Accept", "application/dns-json")
            if (c.responseCode != 200) return false
            c.inputStream.bufferedReader().use { it.readText() }
        } finally { c.disconnect() }
        val ans = JSONObject(body).optJSONArray("Answer")
        val b = ans != null && (0 until ans.length()).any { ans.optJSONObject(it)?.optString("data")?.trim() == "0.0.0.0" }
        cache[h] = b to System.currentTimeMillis() + TTL_MS
        return b
    }

    /**
     * Waits at most [waitMs] for the answer. When it comes later and says blocked, [onLateBlock]
     * runs (the page is already loading and gets replaced). A failed check never blocks.
     */
    fun blockedFast(host: String, waitMs: Long, onLateBlock: () -> Unit): Boolean {
        if (host.isBlank()) return false
        val f = pool.submit(Callable { runCatching { blocked(host) }.getOrDefault(false) })
        return try {
            f.get(waitMs, TimeUnit.MILLISECONDS)
        } catch (_: TimeoutException) {
            pool.execute { if (runCatching { f.get() }.getOrDefault(false)) onLateBlock() }
            false
        } catch (_: Throwable) { false }
    }
}
