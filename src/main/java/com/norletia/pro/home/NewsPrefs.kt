/*
 * Holds the reader's news preferences and round-trips them through one JSON object of string
 * arrays plus a world flag.
 */
package com.norletia.pro.home

import org.json.JSONArray
import org.json.JSONObject

/**
 * User-tailored news preferences: languages, countries of interest, plus world
 * news, interest categories and favourite sources.
 * Serialized as a single JSON object.
 */
data class NewsPrefs(
  val langs: Set<String> = setOf("en"),
  val countries: Set<String> = setOf("IN"),
  val world: Boolean = true,
  val categories: Set<String> = setOf("top"),
  val sources: Set<String> = emptySet(),
) {
  fun toJson(): String = JSONObject().apply {
    put("langs", JSONArray(langs.toList()))
    put("countries", JSONArray(countries.toList()))
    put("world", world)
    put("categories", JSONArray(categories.toList()))
    put("sources", JSONArray(sources.toList()))
  }.toString()

  companion object {
    fun fromJson(s: String?): NewsPrefs? {
      // Null or blank input yields null, as does any parse failure caught below.
      if (s.isNullOrBlank()) return null
      return try {
        val o = JSONObject(s)
        fun set(key: String): Set<String> {
          // A missing or non-array key gives an empty set, and duplicate entries collapse into
          // one.
          val a = o.optJSONArray(key) ?: return emptySet()
          return (0 until a.length()).map { a.getString(it) }.toSet()
        }
        NewsPrefs(
          langs = set("langs").ifEmpty { setOf("en") },
          countries = set("countries").ifEmpty { setOf("IN") },
          world = o.optBoolean("world", true),
          categories = set("categories").ifEmpty { setOf("top") },
          sources = set("sources"),
        )
      } catch (e: Throwable) { null }
    }
  }
}
