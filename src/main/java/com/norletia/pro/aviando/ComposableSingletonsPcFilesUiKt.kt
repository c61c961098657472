/*
 * Holds one composable lazy-list item lambda that shows a fixed text with 12 dp padding in the Sub
 * color.
 */
package com.norletia.pro.aviando

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The lambda is created once, when the object initializes, so every reader shares that instance
 * until the var is reassigned.
 */
object `ComposableSingletons$PcFilesUiKt` {
    // List item shown for an empty folder.
    internal var lambda_1: @Composable LazyItemScope.() -> Unit = {
        Text("Ei folder khali", Modifier.padding(12.dp), color = Sub)
    }
}
