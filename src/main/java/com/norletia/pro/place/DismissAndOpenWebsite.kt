/*
 * A click handler that calls onDismiss and then passes facts.website to onOpenUrl. It keeps the
 * same dismiss-then-open order as the spot and summary handlers.
 */
package com.norletia.pro.place

internal class DismissAndOpenWebsite(
    private val onDismiss: () -> Unit,
    private val onOpenUrl: (String) -> Unit,
    private val facts: PlaceInfo.Facts
) : () -> Unit {
    override fun invoke()  {
        onDismiss()
        onOpenUrl(facts.website)
    }

}
