/*
 * Adapts a two-string share callback into a function object, passing title then url in that order.
 */
package com.norletia.pro.ui.menu

internal class ShareAction(
    val onShare: (String, String) -> Unit,
) : (String, String) -> Unit {
    override fun invoke(
        title: String,
        url: String,
    ) = onShare(title, url)
}
