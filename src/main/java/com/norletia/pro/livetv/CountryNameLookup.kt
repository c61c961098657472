package com.norletia.pro.livetv

/** Country code → normalized country name from the directory (empty if unknown). */
private class CountryNameLookup(private val idx: LiveTv.Index?) : (String) -> String {
    /**
     * A null index and an unknown code both normalize an empty name.
     */
    override fun invoke(code: String) = LiveTv.norm(idx?.countryName?.get(code)?.name ?: "")
}
