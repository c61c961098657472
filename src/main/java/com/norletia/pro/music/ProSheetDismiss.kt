/*
 * A callable that resets the shared nullable Int state to null each time it is invoked.
 */
package com.norletia.pro.music

import androidx.compose.runtime.MutableState

class ProSheetDismiss(private val warnDelegate: MutableState<Int?>) {

    operator fun invoke() {
        // Clears the pending warning
        warnDelegate.value = null
    }
}
