/*
 * A click handler that calls onDismiss and then onOpenUrl with summary.url. SummarySection enables
 * it only for a non-blank url.
 */
package com.norletia.pro.place

internal class DismissAndOpenSummaryUrl(
    private val onDismiss: () -> Unit,
    private val onOpenUrl: (String) -> Unit,
    private val summary: PlaceInfo.Summary
) : () -> Unit {
    override fun invoke() {
        onDismiss()
        onOpenUrl(summary.url)
    }
}
