/*
 * Callable that offers the file at the given URI to other apps through the system share chooser.
 */
package com.norletia.pro.downloads

import android.content.Intent

internal class ShareAction(
    private val mime: String?,
    private val act: FileViewerActivity,
    private val uri: String
) : () -> Unit {
    override fun invoke() {
        // Any exception from building the intent or starting the chooser is caught and discarded.
        // A null or blank MIME type falls back to the wildcard type.
        runCatching {
            val i = Intent(Intent.ACTION_SEND).setType(mime.orEmpty().ifBlank { "*/*" })
                .putExtra(Intent.EXTRA_STREAM, VideoOpen.shareable(act, uri)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            act.startActivity(Intent.createChooser(i, "Share"))
        }
    }
}
