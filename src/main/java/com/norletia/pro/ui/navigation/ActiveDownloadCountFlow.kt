package com.norletia.pro.ui.navigation

import com.norletia.pro.downloads.DlItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** How many downloads are live right now (running or queued). */
internal class ActiveDownloadCountFlow(
    upstream: Flow<List<DlItem>>,
) : Flow<Int> {
    private val upstream = upstream
    /**
     * Each collect starts a new upstream collection and emits one count per list.
     */
    override suspend fun collect(collector: FlowCollector<Int>) = upstream.collect(ActiveDownloadCountCollector(collector))
}
