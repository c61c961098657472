/*
 * Builds a list key from position and URL, e.g. index 3 with URL u gives "3|u".
 */
package com.norletia.pro.media

internal object IndexedMediaKey : (Int, DetectedMedia) -> String {
    override fun invoke(i: Int, m: DetectedMedia) = "$i|${m.url}"
}
