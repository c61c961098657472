package com.norletia.pro.downloads

import com.norletia.pro.media.VideoFab

/** "Float" button: asks the playing video to float, then dismisses. */
internal class RequestFloatAction(
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        VideoFab.requestFloat()
        // Dismisses unconditionally; requestFloat gives nothing to check.
        onDismiss()
    }
}
