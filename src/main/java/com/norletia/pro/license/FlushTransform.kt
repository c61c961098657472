package com.norletia.pro.license

import org.json.JSONObject

/**
 * Maps a key of [d] to an increment of the `c.<key>` field by that key's value.
 */
internal class FlushTransform(private val d: JSONObject) : (String) -> JSONObject {
    /**
     * getLong throws when k is absent from d or its value is not numeric.
     */
    override fun invoke(k: String) = Fs.inc("c.$k", d.getLong(k))
}
