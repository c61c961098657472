/*
 * Starts a document picker that accepts any MIME type and returns the chosen URIs to the
 * launcher's callback.
 */
package com.norletia.pro.aviando

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class PickFilesAction(
    private val pick: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
) : () -> Unit {
                override fun invoke() {
                    try {
                        pick.launch(arrayOf("*/*"))
                    } catch (t: Throwable) {
                        // Launch failures are ignored
                    }
                }
            }
