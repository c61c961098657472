package com.norletia.pro.nextgen

import android.content.Context
import android.webkit.WebSettings

import com.norletia.pro.ai.GrokClient
import com.norletia.pro.browser.ImageActions
import com.norletia.pro.browser.ImageMenuTarget

import kotlinx.coroutines.CoroutineScope

/** Fetch the target image and return it as a data: URI, or null on failure. */
internal class AskImageData(private val ctx: Context, private val t: ImageMenuTarget) : suspend (CoroutineScope) -> String? {
    /**
     * Any failure while fetching or encoding the image gives null instead of throwing.
     */
    override suspend fun invoke(scope: CoroutineScope): String? = try {
        // A failed user-agent lookup passes null so the fetch still runs.
        val ua = try { WebSettings.getDefaultUserAgent(ctx) } catch (_: Throwable) { null }
        GrokClient.imageDataUri(ImageActions.fetch(t.imageUrl, t.pageUrl, ua).bytes)
    } catch (_: Throwable) { null }
}
