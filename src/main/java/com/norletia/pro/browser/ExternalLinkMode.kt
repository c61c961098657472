package com.norletia.pro.browser

import android.content.Context

/**
 * The stored "how do external links open" preference.
 */
object ExternalLinkMode {
  const val CURRENT = "current"
  const val NEW = "new"
  const val BACKGROUND = "background"
  private const val P = "nxt_links"

  /** The stored mode, [NEW] when unset or unreadable. */
  fun get(c: Context): String =
    runCatching { c.getSharedPreferences(P, Context.MODE_PRIVATE).getString("mode", NEW) ?: NEW }.getOrDefault(NEW)

  fun set(c: Context, m: String) {
    // Any string is stored unchecked and later returned as-is by get, and write failures are
    // ignored.
    runCatching { c.getSharedPreferences(P, Context.MODE_PRIVATE).edit().putString("mode", m).apply() }
  }
}
