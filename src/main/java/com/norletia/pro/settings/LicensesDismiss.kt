/*
 * Clears the shared licensesOpen flag to false each time it is invoked.
 */
package com.norletia.pro.settings

import androidx.compose.runtime.MutableState

private class LicensesDismiss(
    private val licensesOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        licensesOpen.value = false
    }
}
