/*
 * Action that offers a non-null URL to the system share chooser as plain text.
 */
package com.norletia.pro.tor

import android.content.Intent

internal class ShareLink(private val url: String?, private val activity: TorBrowserActivity) : () -> Unit {
    override fun invoke() {
        // runCatching drops any exception from starting the chooser, so a failed share is silent.
        url?.let { runCatching {
            activity.startActivity(Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, it), "Share"))
        } }
    }
}
