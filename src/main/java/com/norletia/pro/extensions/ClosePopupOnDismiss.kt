/*
 * Sets the shared ExtRuntime popup value to null, the same step the click handler takes.
 */
package com.norletia.pro.extensions

import com.norletia.pro.extensions.store.ExtRuntime

internal object ClosePopupOnDismiss : () -> Unit {
    override fun invoke() {
        ExtRuntime.popup.value = null
    }
}
