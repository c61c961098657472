/*
 * Holds provider keys in a read-only map whose values are trimmed on lookup and in with(). with()
 * returns a new copy rather than changing this one.
 */
package com.norletia.pro.search.engine

import org.json.JSONObject

/** Per-provider API keys, stored in a map keyed by "<providerId>.<field>". */
class ProviderKeys(val map: Map<String, String> = emptyMap()) {
    operator fun get(id: String, field: String): String = map["$id.$field"]?.trim().orEmpty()
    fun with(id: String, field: String, value: String) = ProviderKeys(map + ("$id.$field" to value.trim()))
    fun toJson(): String = JSONObject(map).toString()
    companion object {
        // Null, blank or malformed JSON gives an empty key set instead of throwing. Non-string
        // values are converted to text by optString.
        fun fromJson(s: String?): ProviderKeys {
            if (s.isNullOrBlank()) return ProviderKeys()
            return try {
                val o = JSONObject(s); val m = mutableMapOf<String, String>()
                o.keys().forEach { m[it] = o.optString(it) }
                ProviderKeys(m)
            } catch (_: Exception) { ProviderKeys() }
        }
    }
}
