package com.norletia.pro.browser

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

// Main-thread runnable: reads the sniff result and resumes the continuation.
internal class SniffRunnable(
    private val entry: TabWebViewManager.Entry,
    private val k: CancellableContinuation<String?>
) : Runnable {

    override fun run() {
        // A thrown call resumes with null so the coroutine cannot hang; isActive stops a second
        // resume or one after cancellation.
        runCatching {
            // Without __avSniffResult the script yields '{}', so the callback still fires.
            entry.webView.evaluateJavascript(
                "window.__avSniffResult?window.__avSniffResult():'{}'",
                SniffResultCallback(k)
            )
        }.onFailure { if (k.isActive) k.resume(null) }
    }
}
