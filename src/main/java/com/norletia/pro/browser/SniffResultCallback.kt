package com.norletia.pro.browser

import android.webkit.ValueCallback
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

// Resumes the waiting continuation with the sniff script's result.
class SniffResultCallback(
    private val k: CancellableContinuation<String?>
) : ValueCallback<String> {

    override fun onReceiveValue(value: String?) {
        // Skip if cancelled or already resumed; a second resume would throw.
        if (k.isActive) k.resume(value)
    }
}
