package com.norletia.pro.music

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

/** Opens the system file picker for a playlist file to import. */
private class LaunchImporter(
    private val importer: ManagedActivityResultLauncher<Array<String>, Uri?>,
) : () -> Unit {
    /**
     * Accepts any MIME type; the file is parsed only after picking.
     */
    override fun invoke() { importer.launch(arrayOf("*/*")) }
}
