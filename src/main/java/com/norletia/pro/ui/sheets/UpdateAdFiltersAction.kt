/*
 * Starts a filter-list download in the caller's scope, running Shield.download on Dispatchers.IO,
 * and reports progress and result through the two MutableState fields and a toast.
 */
package com.norletia.pro.ui.sheets

import android.content.Context

import androidx.compose.runtime.MutableState

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.shield.Shield

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class UpdateAdFiltersAction(
    private val scope: CoroutineScope,
    private val updating: MutableState<Boolean>,
    private val vm: BrowserViewModel,
    private val ctx: Context,
    private val listInfo: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Set before launching, so the label changes immediately.
        updating.value = true
        scope.launch {
            val ok = withContext(Dispatchers.IO) { Shield.download(ctx) }
            // Runs after the download returns, whether it succeeded or not.
            updating.value = false; listInfo.value = Shield.listsInfo
            vm.toast(if (ok) "Filter lists updated" else "Could not update filter lists — check your connection")
        }
    }
}
