/*
 * Writes the tags again with the three states' current values and toasts the result. Any Throwable
 * is caught and shown only as a generic failure, without its message.
 */
package com.norletia.pro.music

import android.content.Context
import androidx.compose.runtime.MutableState

/** Saves the tags again once the user has granted write consent. */
class TagSaveRetry(
    private val ctx: Context,
    private val track: Track,
    private val titleState: MutableState<String>,
    private val artistState: MutableState<String>,
    private val albumState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        try {
            // The values are read now, so edits made while consent was pending are saved.
            LibraryCare.updateTags(
                ctx, track.uri,
                titleState.value,
                artistState.value,
                albumState.value,
            )
            toolToast(ctx, "Saved")
        } catch (e: Throwable) {
            toolToast(ctx, "Could not save")
        }
    }
}
