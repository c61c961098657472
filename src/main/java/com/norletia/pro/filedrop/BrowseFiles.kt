/*
 * Opens the document picker for any MIME type when invoked, and catches and ignores anything
 * thrown while launching it.
 */
package com.norletia.pro.filedrop

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class BrowseFiles(private val browse: ManagedActivityResultLauncher<Array<String>, List<Uri>>) : () -> Unit {
    override fun invoke() {
        try { browse.launch(arrayOf("*/*")) } catch (_: Throwable) {}
    }
}
