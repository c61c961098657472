/*
 * A click handler that calls onDismiss first and then passes spot.url to onOpenUrl.
 */
package com.norletia.pro.place

internal class DismissAndOpenSpotUrl(
    private val onDismiss: () -> Unit,
    private val onOpenUrl: (String) -> Unit,
    private val spot: Notable.Spot
) : () -> Unit {
    override fun invoke() {
        onDismiss()
        onOpenUrl(spot.url)
    }
}
