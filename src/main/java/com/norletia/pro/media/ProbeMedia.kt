/*
 * Suspend block that ignores its coroutine scope and delegates to MediaProbe.probe with the URL,
 * optional referer and user agent, passing back its nullable result.
 */
package com.norletia.pro.media

import kotlinx.coroutines.CoroutineScope

internal class ProbeMedia(
    private val url: String,
    private val referer: String?,
    private val chromeUa: String
) : suspend (CoroutineScope) -> MediaProbe.Result? {
    override suspend fun invoke(scope: CoroutineScope): MediaProbe.Result? =
        MediaProbe.probe(url, referer, chromeUa)
}
