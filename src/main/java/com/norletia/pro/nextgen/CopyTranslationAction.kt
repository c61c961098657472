package com.norletia.pro.nextgen

import android.content.Context
import com.norletia.pro.browser.BrowserViewModel

/** Copies the translation in TranslateSelectionPanel and confirms with a toast. */
private class CopyTranslationAction(
    private val ctx: Context,
    private val t: String,
    private val vm: BrowserViewModel,
) : () -> Unit {
    override fun invoke()  {
        // The toast always follows the copy call, whatever copying did.
        copyText(ctx, t)
        vm.toast("Copied")
      }
}
