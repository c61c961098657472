/*
 * Reloads the current page of the given WebView.
 */
package com.norletia.pro.mirror

import android.webkit.WebView

internal class BrowserReload(private val wv: WebView) : () -> Unit { override fun invoke() = wv.reload() }
