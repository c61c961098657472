/*
 * Asks for deletion of every track after the first in each duplicate group, and only if a request
 * comes back does it launch the system consent screen through the given launcher.
 */
package com.norletia.pro.music

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest

private class ConsentDeleteAction(
    private val ctx: Context,
    private val dups: List<List<Track>>,
    private val consent: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
) : () -> Unit {
    override fun invoke() {
        val deleteRequest: android.content.IntentSender? =
            LibraryCare.deleteRequest(
                ctx, dups
                    .flatMap {
                        it
                            .drop(1)
                    }
                    .map {
                        it.uri
                    }
            )
        if (deleteRequest != null) {
            consent.launch(IntentSenderRequest.Builder(deleteRequest).build())
        }
    }
}
