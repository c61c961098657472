/*
 * Shows the editor's studio screen as this activity's whole content.
 */
package com.norletia.pro.editor

import androidx.compose.runtime.Composable

@Composable
fun ImageEditorActivity.ImageEditorActivityContent() {
    Studio()
}
