/*
 * Turns each download list into the count of RUNNING or QUEUED items and emits it downstream; an
 * empty list emits 0.
 */
package com.norletia.pro.ui.navigation

import com.norletia.pro.downloads.DlItem
import com.norletia.pro.downloads.DlStatus
import kotlinx.coroutines.flow.FlowCollector

internal class ActiveDownloadCountCollector(
    collector: FlowCollector<Int>,
) : FlowCollector<List<DlItem>> {
    private val collector = collector

    override suspend fun emit(value: List<DlItem>) {
        collector.emit(value.count { it.status == DlStatus.RUNNING || it.status == DlStatus.QUEUED })
    }
}
