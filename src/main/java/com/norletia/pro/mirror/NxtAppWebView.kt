/*
 * Hosts a locally installed dApp package in a WebView and connects it to the hosting activity.
 * create finds the package's manifest and entry file, then loads that file after setup has applied
 * settings, navigation filtering, a file chooser, a download listener and the NxtBridge JavaScript
 * object. File picks are launched with PICK_FILE, and their results reach the page only if the
 * hosting activity passes its activity results to onResult, which completes the callbacks kept in
 * the companion's shared fields. Downloads from both the listener and the bridge end in
 * saveDataUrl.
 */
package com.norletia.pro.mirror

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintManager
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast
import com.norletia.pro.browser.SafeWebViewClient
import java.io.File

/**
 * Runs an installed NXT dApp in a WebView with a file chooser for uploads, a data: download
 * bridge and permissive settings. Activity results for [PICK_FILE] and [IMPORT_NXT] are
 * handled by [onResult].
 */
class NxtAppWebView private constructor(private val activity: Activity, val web: WebView) {

    companion object {
        const val PICK_FILE = 3941
        const val IMPORT_NXT = 3942
        /**
         * Lives in the companion, so every WebView set up here shares this single pending chooser
         * callback.
         */
        @Volatile var filePathCallback: ValueCallback<Array<Uri>>? = null
        @Volatile var importListener: ((Uri) -> Unit)? = null

        /** Handles the request codes above; returns false for any other code. */
        fun onResult(act: Activity, request: Int, result: Int, data: Intent?): Boolean {
            when (request) {
                PICK_FILE -> {
                    var uris: Array<Uri>? = null
                    if (result == Activity.RESULT_OK) {
                        // A multi-selection arrives in clipData; an empty clipData leaves uris
                        // null so the single data URI below is tried.
                        data?.clipData?.let { cd ->
                            if (cd.itemCount > 0) uris = Array(cd.itemCount) { i -> cd.getItemAt(i).uri }
                        }
                        if (uris == null) data?.data?.let { uris = arrayOf(it) }
                    }
                    // On cancel or when nothing was picked, uris stays null. WebView expects
                    // exactly one reply per chooser request, and null tells the page nothing was
                    // chosen.
                    try { filePathCallback?.onReceiveValue(uris) } catch (e: Throwable) {}
                    // Cleared so a later result cannot reach a callback that has already been
                    // answered.
                    filePathCallback = null
                    return true
                }
                IMPORT_NXT -> {
                    // A cancelled import still returns true but does not invoke the listener.
                    if (result == Activity.RESULT_OK) data?.data?.let { uri ->
                        try { importListener?.invoke(uri) } catch (e: Throwable) {}
                    }
                    return true
                }
            }
            // Any other request code is left for the caller's own handling.
            return false
        }

        /** One-shot: create + load an installed dApp by id. Returns null if not installed. */
        fun create(activity: Activity, id: String): WebView? {
            // The !! makes a null root throw a NullPointerException instead of returning null.
            val root = NxtPackageStore.root(activity)!!
            // If several installed manifests share the id, the first one listed is used.
            val m = NxtPackageStore.installed(root).firstOrNull { it.id == id } ?: return null
            val entry = NxtPackageStore.entryFile(root, id, m.entry) ?: return null
            val wv = WebView(activity)
            setup(activity, wv)
            try { wv.loadUrl(Uri.fromFile(entry).toString()) } catch (e: Throwable) { return null }
            return wv
        }

        /** Apply the working setup + the file chooser + download bridge. */
        fun setup(activity: Activity, wv: WebView) {
            wv.settings.javaScriptEnabled = true
            wv.settings.domStorageEnabled = true
            wv.settings.allowFileAccess = true
            wv.settings.allowContentAccess = true
            // Wrapped in try because this deprecated setter may throw on some WebView versions,
            // which would otherwise abort setup.
            try { @Suppress("DEPRECATION") wv.settings.allowFileAccessFromFileURLs = false } catch (e: Throwable) {}
            wv.settings.cacheMode = WebSettings.LOAD_NO_CACHE
            wv.settings.mediaPlaybackRequiresUserGesture = false
            // Page scripts reach the Bridge methods as window.NxtBridge.
            wv.addJavascriptInterface(Bridge(activity, wv), "NxtBridge")
            wv.webViewClient = object : SafeWebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    val u = request?.url?.toString() ?: ""
                    // Only file:, data:, blob: and about: URLs load in place. For any other URL
                    // this returns true without acting on it, so the navigation is dropped.
                    return !(u.startsWith("file:") || u.startsWith("data:")
                            || u.startsWith("blob:") || u.startsWith("about:"))
                }
            }
            wv.webChromeClient = object : WebChromeClient() {
                override fun onShowFileChooser(v: WebView?, cb: ValueCallback<Array<Uri>>?,
                                               params: FileChooserParams?): Boolean {
                    // Any earlier request that is still pending is answered with null before the
                    // new callback replaces it.
                    filePathCallback?.onReceiveValue(null)
                    filePathCallback = cb
                    return try {
                        // If params are absent, the fallback accepts any openable file type.
                        val intent = params?.createIntent()
                            ?: Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        // The result comes back through onResult with PICK_FILE. If launching
                        // throws, the callback is cleared and false is returned.
                        activity.startActivityForResult(Intent.createChooser(intent, "Choose a file"), PICK_FILE)
                        true
                    } catch (e: Throwable) { filePathCallback = null; false }
                }
            }
            // Every download gets a timestamped name. Only data: URLs are written, because
            // saveDataUrl ignores any other scheme.
            wv.setDownloadListener { url, _, _, mime, _ ->
                try { saveDataUrl(activity, "download_" + System.currentTimeMillis(), mime ?: "application/octet-stream", url) } catch (e: Throwable) {}
            }
        }

        fun saveDataUrl(activity: Activity, name: String, mime: String, dataUrl: String) {
            // Any character outside letters, digits, dot, underscore and hyphen becomes an
            // underscore, e.g. "my file?.pdf" becomes "my_file_.pdf". Only an empty name is blank
            // afterwards.
            val safe = name.replace(Regex("[^a-zA-Z0-9._-]"), "_").ifBlank { "download" }
            if (dataUrl.startsWith("data:")) {
                // Returns an empty string when the URL has no base64 marker.
                val b64 = dataUrl.substringAfter("base64,", "")
                // Without a base64 payload, the text after the first comma is percent-decoded,
                // e.g. "data:text/plain,a%20b" gives the bytes of "a b".
                val bytes = if (b64.isNotEmpty()) Base64.decode(b64, Base64.DEFAULT)
                            else Uri.decode(dataUrl.substringAfter(',')).toByteArray()
                // Falls back to internal storage when external storage is unavailable. A file with
                // the same name is overwritten.
                val dir = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                    ?: activity.filesDir, "nxt").apply { mkdirs() }
                File(dir, safe).writeBytes(bytes)
                // MediaStore.Downloads exists only from API 29. Failures in this copy are ignored
                // because the private file is already written.
                try { if (Build.VERSION.SDK_INT >= 29) {
                    val v = android.content.ContentValues().apply {
                        put(android.provider.MediaStore.Downloads.DISPLAY_NAME, safe)
                        put(android.provider.MediaStore.Downloads.MIME_TYPE,
                            mime.ifBlank { "application/octet-stream" })
                        // IS_PENDING hides the entry from other apps until the bytes are written
                        // and it is reset to 0.
                        put(android.provider.MediaStore.Downloads.IS_PENDING, 1) }
                    val uri = activity.contentResolver.insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, v)
                    if (uri != null) { activity.contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
                        v.clear(); v.put(android.provider.MediaStore.Downloads.IS_PENDING, 0)
                        activity.contentResolver.update(uri, v, null, null) } }
                } catch (e: Throwable) {}
                // Shown for every data: URL once the private file is written, even if the
                // MediaStore copy failed.
                Toast.makeText(activity, "Saved " + safe, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** JS bridge exposed to dApps as NxtBridge: saveDataUrl + printPage. */
    class Bridge(private val activity: Activity, private val wv: WebView) {
        @JavascriptInterface
        fun saveDataUrl(name: String, mime: String, dataUrl: String) {
            // JavaScript interface methods run on a background thread, so the save and the toast
            // are moved to the UI thread.
            activity.runOnUiThread {
                try { NxtAppWebView.saveDataUrl(activity, name, mime, dataUrl) }
                catch (e: Throwable) { Toast.makeText(activity, "Could not save: " + e.message, Toast.LENGTH_SHORT).show() }
            }
        }
        @JavascriptInterface
        fun printPage() {
            activity.runOnUiThread {
                try {
                    val pm: PrintManager? = activity.getSystemService(PrintManager::class.java)
                    // The WebView must be accessed on the UI thread. An untitled page falls back
                    // to a fixed job title, and a null PrintManager means nothing is printed.
                    val adapter: PrintDocumentAdapter = wv.createPrintDocumentAdapter(wv.title ?: "NxT document")
                    pm?.print("NxT-Print", adapter, PrintAttributes.Builder().build())
                } catch (e: Throwable) { Toast.makeText(activity, "Print is not available: " + e.message, Toast.LENGTH_SHORT).show() }
            }
        }
    }
}
