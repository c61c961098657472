/*
 * Stops HoloSensors when the Compose effect that returned it is disposed.
 */
package com.norletia.pro.holo

import androidx.compose.runtime.DisposableEffectResult

private class SensorsDisposable : DisposableEffectResult {
    override fun dispose() { HoloSensors.stop() }
}
