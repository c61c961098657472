/*
 * Renders the dismiss button's text as RowScope content; a blocked reason or the restricted flag
 * on the request turns "Cancel" into "Close".
 */
package com.norletia.pro.downloads

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Dismiss button label "Cancel"/"Close". */
private class CancelButtonLabel(
    private val req: DownloadPrompt.Request,
) : @Composable() ((RowScope) -> Unit) {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(if (req.blockedReason != null || req.restricted) "Close" else "Cancel")
    }
}
