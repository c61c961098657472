/*
 * Starts tracking the page at url when invoked. It fetches the page on the IO dispatcher, extracts
 * a price, and records the entry through PriceTracker with its title, store host and price. It
 * then shows the outcome in a toast, calls PriceTracker.schedule and, on API 33 or later, asks for
 * notification permission. The entry is recorded even when no price is found; in that case the
 * price is null and the currency is empty.
 */
package com.norletia.pro.nextgen

import com.norletia.pro.browser.activePageTitle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class TrackPriceLauncher(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val ctx: android.content.Context,
    private val vm: com.norletia.pro.browser.BrowserViewModel,
    private val url: String,
    private val notifPermission: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Fetch the page's current price off the main thread, since it's a network call.
        scope.launch {
            val current = withContext(Dispatchers.IO) {
                runCatching {
                    // A null body, a 12000 ms timeout or any thrown error leaves current null;
                    // otherwise current holds a price and currency pair.
                    com.norletia.pro.search.engine.SHttp.get(url, timeoutMs = 12000)?.let {
                        com.norletia.pro.shop.PriceTracker.extractPrice(it)
                    }
                }.getOrNull()
            }
            com.norletia.pro.shop.PriceTracker.track(
                ctx = ctx,
                title = vm.activePageTitle().ifBlank { url },
                url = url,
                store = runCatching { java.net.URI(url).host.removePrefix("www.") }.getOrDefault(""),
                price = current?.first,
                currency = current?.second ?: "",
                image = null,
            )
            vm.toast(
                if (current != null) "Tracking — current price ${com.norletia.pro.shop.PriceTracker.format(current.first, current.second)}"
                else "Tracking — this page publishes no machine-readable price yet; you'll be told if one appears",
            )
            com.norletia.pro.shop.PriceTracker.schedule(ctx)
            if (android.os.Build.VERSION.SDK_INT >= 33) {
                runCatching { notifPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS) }
            }
        }
    }
}
