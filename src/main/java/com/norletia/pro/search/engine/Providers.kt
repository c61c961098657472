/*
 * Helpers that keep only a JSONArray's object entries and trim a locale tag to its language.
 */
package com.norletia.pro.search.engine

import org.json.JSONArray
import org.json.JSONObject

// ─── JSON helpers ──────────────────────────────
internal fun JSONArray.objects(): List<JSONObject> =
    (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * For example, "pt-BR" gives "pt", and blank input gives "en".
 */
internal fun wikiLang(l: String): String = l.substringBefore('-').lowercase().ifBlank { "en" }
