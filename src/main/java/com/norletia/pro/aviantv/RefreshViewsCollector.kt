/*
 * Refreshes views on each emission, but only once activity.idx is set; values before that are
 * dropped.
 */
package com.norletia.pro.aviantv

import kotlinx.coroutines.flow.FlowCollector

class RefreshViewsCollector(private val activity: MainActivity) : FlowCollector<Int> {
    override suspend fun emit(value: Int) { if (activity.idx != null) activity.refreshViews() }
}
