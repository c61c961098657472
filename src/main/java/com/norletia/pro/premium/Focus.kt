/*
 * Holds the focus-mode state that the browser checks. This is a deadline in epoch milliseconds and
 * a Compose-observable list of blocked domains, both stored in the "focus" preferences. load()
 * must run before the stored values apply, and save() writes both back after a change.
 */
package com.norletia.pro.premium

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.net.URI

/** Focus / Zen mode state. */
object Focus {
    @Volatile var until: Long = 0L
    var blocked by mutableStateOf(listOf("facebook.com", "instagram.com", "youtube.com", "x.com", "twitter.com", "reddit.com"))
    fun active(): Boolean = System.currentTimeMillis() < until
    fun blocks(url: String): Boolean {
        if (!active()) return false
        val h = runCatching { (URI(url).host ?: "").lowercase().removePrefix("www.") }.getOrElse { return false }
        // Matches the domain itself or any subdomain. With "x.com" blocked, "x.com" and "m.x.com"
        // match but "max.com" does not, because the suffix includes the dot.
        return blocked.any { h == it || h.endsWith(".$it") }
    }
    fun load(c: Context) {
        val p = c.getSharedPreferences("focus", 0)
        until = p.getLong("until", 0L)
        p.getString("list", null)?.let { blocked = it.split(',').map { s -> s.trim() }.filter { s -> s.isNotEmpty() } }
    }
    fun save(c: Context) = c.getSharedPreferences("focus", 0).edit()
        .putLong("until", until).putString("list", blocked.joinToString(",")).apply()
}
