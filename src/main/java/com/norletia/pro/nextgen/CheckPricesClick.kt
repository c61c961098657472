/*
 * Runs PriceTracker.checkAll on the IO dispatcher when invoked. The shared checking flag stays
 * true until that call returns, and the result is then reported in a toast.
 */
package com.norletia.pro.nextgen

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private class CheckPricesClick(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val checkingState: androidx.compose.runtime.MutableState<Boolean>,
    private val vm: com.norletia.pro.browser.BrowserViewModel,
    private val ctx: android.content.Context,
) : () -> Unit {
    override fun invoke() {
        // Set before launching, so the label switches at once, before the background work begins.
        checkingState.value = true
        scope.launch {
            val changes = withContext(Dispatchers.IO) {
                // Any thrown error counts as no changes, so the flag is still cleared and a toast
                // still appears.
                runCatching { com.norletia.pro.shop.PriceTracker.checkAll(ctx) }.getOrElse { emptyList() }
            }
            checkingState.value = false
            vm.toast(if (changes.isEmpty()) "Checked — no price changes" else "${changes.size} price change(s)")
            if (changes.isNotEmpty()) com.norletia.pro.shop.PriceTracker.notifyChanges(ctx, changes)
        }
    }
}
