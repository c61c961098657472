/*
 * Draws the "Download anyway" button content as a RowScope composable that reads the request and a
 * shared busy flag.
 */
package com.norletia.pro.downloads

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** "Download anyway" label; a spinner while busy on blocked or option-less requests. */
private class DownloadAnywayLabel(
    private val req: DownloadPrompt.Request,
    private val busy: MutableState<Boolean>,
) : @Composable() ((RowScope) -> Unit) {
    @Composable
    override fun invoke(scope: RowScope) {
        // The spinner replaces the text only when busy and the request is blocked or has no
        // options; a busy request that has options still shows the text.
        if (busy.value && (req.blockedReason != null || req.options.isEmpty()))
            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
        else Text("Download anyway", color = DownloadBlue, fontWeight = FontWeight.SemiBold)
    }
}
