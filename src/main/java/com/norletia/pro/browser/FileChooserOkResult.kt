/*
 * Passes chosen file URIs, or null, to an optional WebView file-path callback, ignoring any
 * exception it throws.
 */
package com.norletia.pro.browser

import android.net.Uri
import android.webkit.ValueCallback

class FileChooserOkResult(
    private val filePathCallback: ValueCallback<Array<Uri>>?
) : (Array<Uri>?) -> Unit {

    override fun invoke(uris: Array<Uri>?) {
        runCatching { filePathCallback?.onReceiveValue(uris) }
    }
}
