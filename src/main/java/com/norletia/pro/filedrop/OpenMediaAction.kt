/*
 * Opens one item in the media player activity, passing its URI as a string along with its name.
 */
package com.norletia.pro.filedrop

// Captured-Compose-state lambdas extracted from the Compose bodies

internal class OpenMediaAction(
    private val ctx: android.content.Context,
    private val m: com.norletia.pro.filedrop.FileDrop.Item
) : () -> Unit {
    override fun invoke() {
        // Any exception from starting the activity is caught and dropped.
        runCatching {
            com.norletia.pro.media.MediaPlayerActivity.start(
                ctx, m.uri.toString(),
                m.name, false,
            )
        }
    }
}
