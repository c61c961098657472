/*
 * Sets the shared ExtRuntime popup value to null, the same step the dismiss handler takes.
 */
package com.norletia.pro.extensions

import com.norletia.pro.extensions.store.ExtRuntime

internal object ClosePopupOnClick : () -> Unit {
    override fun invoke() {
        ExtRuntime.popup.value = null
    }
}
