/*
 * Passes false to NextGen.updateWeather first, then invokes the onDismiss callback.
 */
package com.norletia.pro.nextgen

internal class ClearWeatherAction(
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        NextGen.updateWeather(false, "")
        onDismiss.invoke()
    }
}
