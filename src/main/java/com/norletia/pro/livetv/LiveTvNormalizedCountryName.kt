/*
 * Returns the normalized indexed name for a country code, caching each result in cn, misses
 * included.
 */
package com.norletia.pro.livetv

class LiveTvNormalizedCountryName(val cn: HashMap<String, String>, val idx: LiveTv.Index?) : (String) -> String {
    override fun invoke(code: String) = cn.getOrPut(code) {
        LiveTv.norm(idx?.countryName?.get(code)?.name ?: "")
    }
}
