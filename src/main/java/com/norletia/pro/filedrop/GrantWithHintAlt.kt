/*
 * Behaves like GrantWithHint: when invoked, it reads the current place and launches the grant
 * request with a volume hint from FileDrop.volumeHint.
 */
package com.norletia.pro.filedrop

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class GrantWithHintAlt(private val grant: ManagedActivityResultLauncher<Uri?, Uri?>,
 private val ctx: Context,
 private val placeState: MutableState<FileDrop.Place>) : () -> Unit {
    override fun invoke() {
        try {
                                                                                            // The flag is true only when placeState holds SD at
                                                                                            // call time. Anything thrown while computing the
                                                                                            // hint or launching is caught and dropped.
                                                                                            grant.launch(FileDrop.volumeHint(ctx, placeState.value == FileDrop.Place.SD))
                                                                                        } catch (_: Throwable) {}
                             }
}
