/*
 * Flips the shared single-line titles flag and closes the overflow menu; SingleLineLabelContent
 * reads the same state and switches its wording to match.
 */
package com.norletia.pro.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal fun toggleSingleLineAction(
    singleLineState: MutableState<Boolean>,
    overflowState: MutableState<Boolean>,
) {
    var singleLine by singleLineState
    var overflow by overflowState
    singleLine = !singleLine
    overflow = false
}
