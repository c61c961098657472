/*
 * Shows a non-null message as a toast, while null dismisses the current status.
 */
package com.norletia.pro.browser

internal fun showImageTaskMessage(msg: String?, model: BrowserViewModel) {
    if (msg != null) model.toast(msg) else model.dismissStatus()
}
