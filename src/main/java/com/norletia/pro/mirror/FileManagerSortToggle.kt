/*
 * Cycles the shared sort mode 0→1→2→0 (name, size, date), shows the new mode in the status view,
 * then redraws both panes.
 */
package com.norletia.pro.mirror

import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class FileManagerSortToggle(
    private val sortBy: IntArray,
    private val status: TextView,
    private val refresh: Ref.ObjectRef<(Int) -> Unit>,
) : () -> Unit {
    override fun invoke() {
        sortBy[0] = (sortBy[0] + 1) % 3
        status.text = "Sort: " + listOf("name", "size", "date")[sortBy[0]]
        refresh.element(0); refresh.element(1)
    }
}
