/*
 * Undoes a lifecycle observer registration when a Compose disposable effect is disposed.
 */
package com.norletia.pro.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class ObserverRemoval(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Without this removal the observer would stay attached after the effect ends.
     */
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
