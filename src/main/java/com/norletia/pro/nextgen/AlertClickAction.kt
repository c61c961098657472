/*
 * Zero-argument callback that hands its captured alert to onAlert when invoked.
 */
package com.norletia.pro.nextgen

private class AlertClickAction(
    private val onAlert: (WeatherAlerts.Alert) -> Unit,
    private val alert: WeatherAlerts.Alert,
) : () -> Unit {
    override fun invoke() {
        onAlert.invoke((alert))
    }
}
