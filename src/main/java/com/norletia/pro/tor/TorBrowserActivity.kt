/*
 * Starts Tor, builds one isolated and hardened WebView, and wraps it in a Compose address bar,
 * status line and toolbar. The first page loads only after waitSocks sees a ready Tor status,
 * re-posting itself on the main handler until then. The Client routes every request through
 * TorFetch with the view's user agent. A TorPageState per WebView, kept in states, tracks begin,
 * start, finish and failure and supplies the status line's label. onDestroy drops pending polls
 * and destroys the view.
 */
package com.norletia.pro.tor

import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

/**
 * The stand-alone Tor browser, in its own ":tor" process: one hardened WebView whose requests
 * all go through Tor's SOCKS port ([TorFetch]), with bookmarks, copy, share and a new identity.
 */
class TorBrowserActivity : ComponentActivity() {

    /** Load state of each page view. */
    val states: MutableMap<WebView, TorPageState> = HashMap()

    /**
     * Runs the waitSocks polling on the main thread; onDestroy clears it.
     */
    private val main = Handler(Looper.getMainLooper())
    private var web: WebView? = null
    /**
     * The URL waitSocks loads once Tor is ready.
     */
    private var pending: String = HOME
    /**
     * Volatile because shouldInterceptRequest runs on a WebView background thread, not the thread
     * that sets it.
     */
    @Volatile private var agent: String = ""
    private val url = mutableStateOf<String?>(null)
    private val line = mutableStateOf("Starting Tor…")
    private val typed = mutableStateOf("")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE blocks screenshots and hides the page in the recents view.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        Tor.start(this)
        // Only intent data starting with "http" (so also https) is kept; any other scheme or no
        // data falls back to HOME.
        pending = intent?.dataString?.takeIf { it.startsWith("http") } ?: HOME
        val w = WebView(this)
        Tor.isolate(w); Tor.harden(w)
        w.settings.javaScriptEnabled = true
        // Read after harden, which sets Tor's shared user agent, so requests made by TorFetch
        // carry the same agent the view reports.
        agent = w.settings.userAgentString ?: ""
        w.webViewClient = Client()
        states[w] = TorPageState()
        web = w
        setContent {
            Column(Modifier.fillMaxSize().background(Color(0xFF1B0F2E))) {
                Row(Modifier.fillMaxWidth().padding(6.dp)) {
                    OutlinedTextField(typed.value, { typed.value = it }, Modifier.weight(1f).testTag("tor_address"), singleLine = true)
                    TextButton({ typed.value.trim().takeIf { it.isNotEmpty() }?.let { load(w, if (it.contains("://")) it else "https://$it") } }) { Text("Go") }
                }
                Text(line.value, color = Color.White, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 8.dp).testTag("tor_line"))
                AndroidView({ w }, Modifier.weight(1f).fillMaxWidth())
                Row(Modifier.fillMaxWidth()) {
                    // The back target is not known here, so the page state begins with a null URL.
                    TextButton({ if (w.canGoBack()) { states[w]?.begin(null); w.goBack() } }) { Text("‹") }
                    TextButton(ForwardAction(w, this@TorBrowserActivity)) { Text("›") }
                    TextButton(SearchHome(w, this@TorBrowserActivity)) { Text("⌂") }
                    TextButton(BookmarkToggle(url.value, this@TorBrowserActivity, w)) { Text("☆") }
                    TextButton(CopyLink(url.value, this@TorBrowserActivity)) { Text("Copy") }
                    TextButton(ShareLink(url.value, this@TorBrowserActivity)) { Text("Share") }
                    TextButton({ toast(if (Tor.newIdentity()) "New Tor identity" else "Tor is not ready") }) { Text("New identity") }
                }
            }
        }
        SocksWaiter(this).invoke()
    }

    /** Loads the first page once Tor is ready, polling every half second for up to two minutes. */
    fun waitSocks(attempt: Int) {
        // After onDestroy, web is null and a still-posted call stops here.
        val w = web ?: return
        val st = Tor.status.value
        line.value = if (st.ready) "Routed through Tor" else "${st.progress}% · ${st.summary}"
        when {
            st.ready -> load(w, pending)
            // 240 attempts at 500 ms each give up after two minutes, then show Tor's error or a
            // fallback line.
            attempt < 240 -> main.postDelayed({ waitSocks(attempt + 1) }, 500)
            else -> line.value = st.error ?: "Tor didn't connect — go back and try again"
        }
    }

    /** Loads [u] in [w] (plain http upgraded unless it is an onion). */
    fun load(w: WebView, u: String) {
        val to = Tor.httpsOnly(u)
        // getOrPut gives a WebView missing from states a fresh page state instead of skipping it.
        states.getOrPut(w) { TorPageState() }.begin(to)
        w.loadUrl(to)
    }

    fun toast(msg: String) { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }

    override fun onDestroy() {
        // Removes queued waitSocks posts so none runs against a destroyed activity.
        main.removeCallbacksAndMessages(null)
        web?.let { states.remove(it); runCatching { it.destroy() } }
        web = null
        super.onDestroy()
    }

    private inner class Client : WebViewClient() {
        /**
         * The agent is passed so fetched requests use the hardened user agent.
         */
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
            TorFetch.fetch(request, agent)

        override fun onPageStarted(view: WebView, u: String?, favicon: Bitmap?) {
            // The address bar follows the URL actually started, so redirects and https upgrades
            // show there.
            states[view]?.started(u); url.value = u; typed.value = u.orEmpty()
            line.value = states[view]?.label().orEmpty()
        }

        override fun onPageFinished(view: WebView, u: String?) {
            states[view]?.finished(u); line.value = states[view]?.label().orEmpty()
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Failures of subresources are ignored; only a main-frame failure replaces the page.
            if (!request.isForMainFrame) return
            val u = request.url.toString()
            states[view]?.failed(u, error.description?.toString())
            line.value = states[view]?.label().orEmpty()
            // The failed URL is given as the history URL, so the error page takes its place in
            // back/forward history.
            view.loadDataWithBaseURL(null, TorErrorPage.html(u, error.description?.toString().orEmpty(), Tor.status.value, null, 1, 1),
                "text/html", "utf-8", u)
        }
    }

    companion object {
        const val HOME = "https://duckduckgo.com/?kp=-2"

        /** A SOCKS5 server's answer to the no-auth greeting: version 5, method 0. */
        fun socksGreetingOk(b: ByteArray?): Boolean = b != null && b.size >= 2 && b[0] == 0x05.toByte() && b[1] == 0x00.toByte()
    }
}
