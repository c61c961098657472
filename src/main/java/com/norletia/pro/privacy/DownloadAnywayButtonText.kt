/*
 * Label for the download-anyway choice, drawn in the given colour at normal weight; the row scope
 * passed in is not used.
 */
package com.norletia.pro.privacy

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class DownloadAnywayButtonText(private val red: Color) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text("Download anyway (at your own risk)", color = red)

}
}
