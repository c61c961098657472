/*
 * Draws the filter button's content: the current filter name in semi-bold followed by a drop-down
 * arrow.
 */
package com.norletia.pro.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.norletia.pro.ui.glass.Icon
import com.norletia.pro.ui.theme.Frost

internal class FilterButtonContent(
    private val filter: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        textButton: RowScope,
    ) {
        // Reading filter.value here recomposes the label whenever SelectFilterAction stores a new
        // name.
        Text(filter.value, color = Frost.popInk, fontWeight = FontWeight.SemiBold)
        // The arrow gets no content description; the text beside it carries the meaning.
        Icon(Icons.Default.ArrowDropDown, null)
    }
}
