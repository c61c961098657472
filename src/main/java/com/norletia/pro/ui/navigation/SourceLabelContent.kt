/*
 * Adds a single lazy-column item that shows the given source string as small 10 sp dark gray text.
 */
package com.norletia.pro.ui.navigation

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

internal class SourceLabelContent(private val src: String) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item {
            // The ARGB literal has alpha FF, so the text is fully opaque.
            Text(src, color = Color(0xFF222222), fontSize = 10.sp)
        }
    }
}
