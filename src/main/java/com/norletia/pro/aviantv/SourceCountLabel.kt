/*
 * Labels a source with its name plus the integer stored under its id in o, or 0 when that key is
 * absent.
 */
package com.norletia.pro.aviantv

import org.json.JSONObject

private class SourceCountLabel(private val o: JSONObject) : (Sources.Src) -> CharSequence {
    override fun invoke(src: Sources.Src): CharSequence =
        "${src.name} ${o.optInt(src.id)}"
}
