package com.norletia.pro.filedrop

import com.norletia.pro.ui.components.ProgressHub

/** Settles this item's progress row, then forwards the status to `inner`. */
internal class DeliverAllDoneCallback(
    val hub: ProgressHub,
    val pj: String,
    val inner: (String) -> Unit,
) : (String) -> Unit {
    override fun invoke(r: String) {
        // Only these three statuses mark the row failed. Any other status completes it.
        when (r) {
            "empty", "unreadable", "too-large" -> hub.fail(pj, r)
            else -> hub.complete(pj)
        }
        inner(r)
    }
}
