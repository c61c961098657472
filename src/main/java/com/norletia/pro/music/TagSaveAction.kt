/*
 * Writes the three edited tag values to the track's file through LibraryCare.updateTags and
 * reports the result by toast. A thrown error stops the save and shows its message. A returned
 * intent means the system wants user consent, so a TagSaveRetry is stored in pending and the
 * consent request is launched. Only a null result counts as saved and calls onLibraryChanged.
 */
package com.norletia.pro.music

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.MutableState

/** Saves the edited tags; asks for write consent when the system requires it
 *  and keeps a retry pending until then. */
class TagSaveAction(
    private val ctx: Context,
    private val track: Track,
    private val onLibraryChanged: () -> Unit,
    private val consent: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    private val titleState: MutableState<String>,
    private val artistState: MutableState<String>,
    private val albumState: MutableState<String>,
    private val pending: MutableState<() -> Unit?>,
) : () -> Unit {
    override fun invoke() {
        val intent = runCatching {
            LibraryCare.updateTags(
                ctx, track.uri,
                titleState.value,
                artistState.value,
                albumState.value,
            )
        }.getOrElse { e ->
            toolToast(ctx, "Not writable: ${e.message}")
            return
        }
        if (intent != null) {
            // The retry reads the states when it runs, so any later edits are included.
            pending.value = TagSaveRetry(ctx, track, titleState, artistState, albumState)
            consent.launch(IntentSenderRequest.Builder(intent).build())
        } else {
            toolToast(ctx, "Saved")
            onLibraryChanged()
        }
    }
}
