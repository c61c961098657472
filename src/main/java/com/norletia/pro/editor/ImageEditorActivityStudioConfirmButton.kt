/*
 * Draws a text button labelled Cancel that clears the shared confirmLeave flag when tapped.
 */
package com.norletia.pro.editor

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun ImageEditorActivity.ImageEditorActivityStudioConfirmButton(confirmLeave: MutableState<Boolean>) {
    // remember keeps one onClick lambda across recompositions, and it writes false into the
    // caller's state.
    TextButton(onClick = remember { { confirmLeave.value = false } }, content = { Text("Cancel") })
}
