/*
 * Turns a flow of raw strings into a flow of parsed bookmark lists, one list per string.
 */
package com.norletia.pro.browser

import com.norletia.pro.data.model.Bookmark
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BookmarkParseFlow(private val upstream: Flow<String>) : Flow<List<Bookmark>> {

    override suspend fun collect(collector: FlowCollector<List<Bookmark>>) {
        upstream.collect(BookmarkParseCollector(collector))
    }
}
