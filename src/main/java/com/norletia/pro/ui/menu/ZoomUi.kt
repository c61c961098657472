package com.norletia.pro.ui.menu

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Shared open state of the zoom UI. */
object ZoomUi {
    /**
     * Compose state, so readers recompose when it flips; starts closed.
     */
    var open by mutableStateOf(false)
}
