/*
 * Shows the file viewer UI under a dark Material 3 color scheme and gives it a shared flag for
 * whether the viewer controls are visible.
 */
package com.norletia.pro.downloads

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

@Composable
internal fun FileViewerOnCreateContent(
    mime: String?,
    name: String?,
    activity: FileViewerActivity,
    uriStr: String?,
) {
    // Remembered so the flag survives recomposition, letting FileViewerContent read and change
    // this same instance; controls start hidden.
    val controlsVisible = remember { mutableStateOf(false) }
    MaterialTheme(colorScheme = darkColorScheme()) {
        FileViewerContent(
            mime = mime, name = name, activity = activity,
            uriStr = uriStr, controlsVisible = controlsVisible,
        )
    }
}
