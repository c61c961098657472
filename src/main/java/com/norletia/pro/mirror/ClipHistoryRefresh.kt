package com.norletia.pro.mirror

import android.widget.LinearLayout

/** Refills the clipboard history list. */
internal class ClipHistoryRefresh(private val list: LinearLayout, private val activity: DexActivity) : () -> Unit { override fun invoke() = DexActivity.clipHistoryFill(list, activity) }
