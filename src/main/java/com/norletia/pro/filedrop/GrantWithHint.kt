/*
 * Launches the grant request with a volume hint from FileDrop.volumeHint, which is computed when
 * the callback runs, not when it is built.
 */
package com.norletia.pro.filedrop

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class GrantWithHint(private val grant: ManagedActivityResultLauncher<Uri?, Uri?>,
 private val ctx: Context,
 private val placeState: MutableState<FileDrop.Place>) : () -> Unit {
    override fun invoke() {
        try {
                                                  // The flag is true only while the current place is
                                                  // SD. Because the whole call sits inside the try, a
                                                  // failure in building the hint or in launching is
                                                  // ignored.
                                                  grant.launch(FileDrop.volumeHint(ctx, placeState.value == FileDrop.Place.SD))
                                              } catch (_: Throwable) {}
    }
}
