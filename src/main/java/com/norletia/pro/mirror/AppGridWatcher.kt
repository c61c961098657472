package com.norletia.pro.mirror

import android.content.pm.ResolveInfo
import android.text.Editable
import android.text.TextWatcher
import android.widget.GridLayout

import kotlin.Pair

/** Refills the app grid with the apps matching the search text after every change. */
internal class AppGridWatcher(private val grid: GridLayout, private val all: List<Pair<String, ResolveInfo>>, private val activity: DexActivity, private val onPick: () -> Unit) : TextWatcher {
    /**
     * Only the finished text is used, so the before and during callbacks are empty.
     */
    override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, af: Int) {}
    override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
    /**
     * A null Editable becomes the text "null" through toString.
     */
    override fun afterTextChanged(s: Editable?) {
        DexActivity.appGridFill(grid, all, activity, onPick, s.toString())
    }
}
