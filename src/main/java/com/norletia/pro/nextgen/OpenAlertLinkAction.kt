/*
 * Zero-argument callback that passes its alert's link to onOpenUrl when invoked.
 */
package com.norletia.pro.nextgen

private class OpenAlertLinkAction(
    private val onOpenUrl: (String) -> Unit,
    private val alert: WeatherAlerts.Alert,
) : () -> Unit {
    override fun invoke() {
        onOpenUrl.invoke((alert.link))
    }
}
