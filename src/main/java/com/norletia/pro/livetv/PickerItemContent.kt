/*
 * Draws one row of a picker list of code and label pairs as full-width clickable text showing the
 * label. A tap passes that row's code, not its label, to onPick.
 */
package com.norletia.pro.livetv

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class PickerItemContent(
    private val items: List<Pair<String, String>>,
    private val onPick: (String) -> Unit,
) : @Composable (androidx.compose.foundation.lazy.LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(lazyItemScope: androidx.compose.foundation.lazy.LazyItemScope, i: Int) {
        val item = items[i]
        val code = item.first
        val label = item.second
        Text(
            text = label,
            color = Ink,
            fontSize = 15.sp,
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(onPick, code) { PickerPickAction(onPick, code) })
                .padding(horizontal = 6.dp, vertical = 10.dp)
        )
    }
}
