package com.norletia.pro.browser

import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Suspends until the main thread has read the page's raw sniff result.
 */
internal suspend fun sniffRaw(manager: TabWebViewManager, entry: TabWebViewManager.Entry): String? =
    suspendCancellableCoroutine { k ->
        manager.main.post(SniffRunnable(entry, k))
    }
