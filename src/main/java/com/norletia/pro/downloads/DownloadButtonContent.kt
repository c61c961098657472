/*
 * Draws the main download button's content, switching between a white spinner and an
 * icon-and-label row according to a shared busy flag.
 */
package com.norletia.pro.downloads

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.norletia.pro.ui.glass.Icon

/** Content of the "Download" button; a spinner while busy. */
private class DownloadButtonContent(
    private val busy: MutableState<Boolean>,
) : @Composable() ((RowScope) -> Unit) {
    @Composable
    override fun invoke(scope: RowScope) {
        // Reading busy.value during composition subscribes this content to the flag, so a click
        // handler that flips it swaps the spinner and label on recomposition.
        if (busy.value) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = Color.White)
        else {
            Icon(Icons.Default.Download, null, Modifier.size(18.dp))
            // A 6 dp gap separates the 18 dp icon from the label.
            Spacer(Modifier.width(6.dp))
            Text("Download")
        }
    }
}
