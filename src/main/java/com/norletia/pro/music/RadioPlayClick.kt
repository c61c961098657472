/*
 * Plays a radio URL on click. Inside the given scope, it resolves the trimmed URL to a stream on
 * the IO dispatcher. It then passes that stream to MusicEngine with a title taken from the URL.
 */
package com.norletia.pro.music

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class RadioPlayClick(
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val url: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val stream = withContext(Dispatchers.IO) {
                // The URL state is read again for the title after resolving finishes, so the title
                // uses whatever URL is current at that point.
                resolveStream(
                    radioUrl(
                        url
                    ).trim()
                )
            }
            // Title is the last path segment of the URL, or "Radio" if that is blank
            MusicEngine.playStream(
                ctx,
                stream,
                radioUrl(url).trim().substringAfterLast('/').ifBlank { "Radio" },
                null
            )
        }
    }
}
