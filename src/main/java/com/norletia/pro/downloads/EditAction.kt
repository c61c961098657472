/*
 * Callable that opens the image editor on the stored URI, launched from the viewer activity.
 */
package com.norletia.pro.downloads

import com.norletia.pro.editor.ImageEditorActivity

internal class EditAction(
    private val act: FileViewerActivity,
    private val uri: String
) : () -> Unit {
    override fun invoke() {
        ImageEditorActivity.start(act, uri)
    }
}
