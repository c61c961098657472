/*
 * Detaches a global layout listener when its Compose effect is disposed; removal errors are
 * ignored.
 */
package com.norletia.pro.ui.navigation

import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.runtime.DisposableEffectResult

class RemoveLayoutListenerOnDispose(
    private val view: View,
    private val listener: ViewTreeObserver.OnGlobalLayoutListener,
) : DisposableEffectResult {
    override fun dispose() {
        try { view.viewTreeObserver.removeOnGlobalLayoutListener(listener) } catch (_: Throwable) { }
    }
}
