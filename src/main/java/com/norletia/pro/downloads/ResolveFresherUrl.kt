/*
 * Swaps a URL for CapturedHeaders' fresher one, otherwise returning it unchanged.
 */
package com.norletia.pro.downloads

internal object ResolveFresherUrl : (String) -> String {
    override fun invoke(u: String): String = CapturedHeaders.fresherUrl(u) ?: u
}
