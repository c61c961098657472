package com.norletia.pro.shield

/**
 * YouTube ad handling. Currently inactive: no request is treated as an ad request and the
 * page script does nothing.
 */
object YouTubeAds {

    /** Always false: no request is flagged as a YouTube ad request. */
    fun isAdRequest(url: String): Boolean {
        return false
    }

    /** Page-side script; a no-op. */
    const val SCRIPT: String = "void 0;"
}
