package com.norletia.pro.ui.overlay

import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable

/**
 * Drag handle content for a bottom sheet's `dragHandle` slot. It captures nothing,
 * so the compiler keeps a single shared instance.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal val dragHandleLambda: @Composable () -> Unit = {
    BottomSheetDefaults.DragHandle()
}
