/*
 * Passes !on to ExtStore as the extension's new enabled flag, so on=true disables it. A null
 * extension does nothing.
 */
package com.norletia.pro.extensions

import com.norletia.pro.extensions.store.ExtStore
import com.norletia.pro.extensions.store.InstalledExt

internal class ToggleExtensionEnabled(private val ext: InstalledExt?, private val on: Boolean) : () -> Unit {
    override fun invoke() {
        val ext = this@ToggleExtensionEnabled.ext
        val on = this@ToggleExtensionEnabled.on
        ext?.let { ExtStore.setEnabled(it.id, !on) }
    }
}
