/*
 * Launches a document picker whose MIME filters come from the accepted types, falling back to
 * every type when no usable filter remains.
 */
package com.norletia.pro.filedrop

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

// Captured-Compose-state lambdas extracted from the Compose bodies

internal class BrowseAction(
    private val browse: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val accept: List<String>,
    private val allTypes: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
                // Launch failures are swallowed, so a tap that cannot open a picker does nothing.
                runCatching {
                    browse.launch(
                        if (allTypes.value || accept.isEmpty()) arrayOf("*/*")
                        else accept.filter { it.contains("/") }.ifEmpty { listOf("*/*") }.toTypedArray(),
                    )
                }
            }
}
