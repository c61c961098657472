/*
 * Flips the shared details flag and closes the overflow menu; DetailsLabelContent reads the same
 * flag, so its wording follows the new value.
 */
package com.norletia.pro.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal fun toggleDetailsAction(
    showDetailState: MutableState<Boolean>,
    overflowState: MutableState<Boolean>,
) {
    var showDetail by showDetailState
    var overflow by overflowState
    showDetail = !showDetail
    overflow = false
}
