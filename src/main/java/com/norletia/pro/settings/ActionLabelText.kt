/*
 * Shows a download action's label via actionLabel, giving DELETE a fixed color and every other
 * action the default text color.
 */
package com.norletia.pro.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.norletia.pro.downloads.NorletiaDownloads

@Composable
private fun ActionLabelText(a: NorletiaDownloads.Action) {
    Text(actionLabel(a), color = if (a == NorletiaDownloads.Action.DELETE) Color(0xFFC62828) else Color.Unspecified)
}
