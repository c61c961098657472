/*
 * Returned from a Compose DisposableEffect so that disposing the effect removes the given observer
 * from the owner's lifecycle.
 */
package com.norletia.pro.license

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class LicenseGateDisposable(
        private val owner: LifecycleOwner,
        private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
