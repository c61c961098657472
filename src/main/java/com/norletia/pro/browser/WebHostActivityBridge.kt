package com.norletia.pro.browser

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import com.norletia.pro.media.FullscreenZoom

/**
 * What the web host needs from its hosting Activity: runtime permission prompts, launching a
 * file chooser intent, showing and hiding a fullscreen custom view, and printing a page.
 */
interface WebHostActivityBridge {
    /**
     * Shows a page's fullscreen element in the app's fullscreen container. [onHidden] runs once
     * the view has been hidden again.
     */
    fun showCustomView(view: View, zoom: FullscreenZoom.Sink?, onHidden: () -> Unit)

    /**
     * Overload for paths that do not support interactive zoom.
     */
    fun showCustomView(view: View, onHidden: () -> Unit) = showCustomView(view, null, onHidden)

    /**
     * Counterpart of showCustomView. dropCustomView defaults to this, so an implementation that
     * overrides neither gets the same teardown on dispose.
     */
    fun hideCustomView()

    /**
     * Whether this host page currently has an active fullscreen custom view.
     */
    fun isCustomViewShowing(): Boolean = false

    /**
     * Removes the custom view when the host is disposed. Defaults to [hideCustomView].
     */
    fun dropCustomView() = hideCustomView()

    /**
     * The callback gets one Boolean for the whole array of permissions, not one result per entry.
     */
    fun requestRuntimePermissions(perms: Array<String>, callback: (Boolean) -> Unit)

    /**
     * The callback's array is nullable, so an implementation can report no selection with null.
     */
    fun launchFileChooser(intent: Intent, callback: (Array<Uri>?) -> Unit): Boolean

    /**
     * Opens the system print/save dialog for [webView]. Returns false when printing is not
     * supported.
     */
    fun printWebView(webView: WebView, jobName: String): Boolean = false
}
