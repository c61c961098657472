/*
 * Save button for the name editor: on click it stores the current text through
 * HabitFlow.setUserName with the given Context, then clears the editing flag.
 */
package com.norletia.pro.smart

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class NameSaveButton(
    private val c: Context,
    private val nm: MutableState<String>,
    private val nameEdit: MutableState<Boolean>,
) {
    @Composable
        fun Content() {
    TextButton(onClick = { HabitFlow.setUserName(c, nm.value); nameEdit.value = false }) { Text("Save", color = DeepGreen) }
}
}
