package com.norletia.pro.mirror

import android.content.ClipData
import android.content.ClipboardManager

/** Copies a clipboard history entry back to the clipboard. */
internal class ClipCopyAction(private val activity: DexActivity, private val t: String) : () -> Unit {
    override fun invoke() {
        // With no clipboard manager nothing is copied, but the toast still shows.
        val manager: ClipboardManager? = activity.cm()
        manager?.setPrimaryClip(ClipData.newPlainText("DeSco", t))
        activity.toast("Copied — Ctrl+V to paste")
    }
}
