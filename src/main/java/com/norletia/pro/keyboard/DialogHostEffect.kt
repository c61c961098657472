/*
 * Disposable effect that keeps NxtKb.dialogHosts as a count of live hosts: entering composition
 * adds one, and disposal subtracts one.
 */
package com.norletia.pro.keyboard

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal object DialogHostEffect : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(s: DisposableEffectScope): DisposableEffectResult {
        NxtKb.dialogHosts += 1
        return object : DisposableEffectResult {
            override fun dispose() { NxtKb.dialogHosts -= 1 }
        }
    }
}
