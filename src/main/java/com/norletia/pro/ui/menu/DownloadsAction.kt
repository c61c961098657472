/*
 * Wraps the downloads callback in a function object; invoking it just calls onDownloads.
 */
package com.norletia.pro.ui.menu

internal class DownloadsAction(
    val onDownloads: () -> Unit,
) : () -> Unit {
    override fun invoke() = onDownloads()
}
