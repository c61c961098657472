/*
 * Copies the current output text through copyText, then confirms with a toast.
 */
package com.norletia.pro.nextgen

import android.content.Context

import androidx.compose.runtime.MutableState

import com.norletia.pro.browser.BrowserViewModel

/** Copy output action. */
internal class CopyOutputAction(private val ctx: Context, private val vm: BrowserViewModel, private val output: MutableState<String>) : Function0<Unit> {
    override fun invoke() {
        // Reads output.value at click time, so the latest text is copied, even if it is empty.
        copyText(ctx, output.value)
        vm.toast("Copied")
    }
}
