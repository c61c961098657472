/*
 * Hands the chosen URIs, or null, to a non-null file chooser callback and swallows any exception.
 */
package com.norletia.pro.browser

import android.net.Uri
import android.webkit.ValueCallback

class FileChooserResult(
    private val cb: ValueCallback<Array<Uri>>
) : (Array<Uri>?) -> Unit {

    override fun invoke(uris: Array<Uri>?) {
        runCatching { cb.onReceiveValue(uris) }
    }
}
