package com.norletia.pro.tempmail

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Refreshes the current slot in a new coroutine. */
internal class TempMailRefreshAction(
    private val ui: TempMailUi,
    private val scope: CoroutineScope,
) : () -> Unit {

    override fun invoke() {
        // The slot is read before launching, so a later slot switch doesn't retarget this refresh.
        val s = ui.slot()
        scope.launch { ui.refresh(s, true) }
    }
}
