package com.norletia.pro.browser

import com.norletia.pro.data.model.Bookmark
import kotlinx.coroutines.flow.FlowCollector

/** No need for an instance of the Model, it uses its companion object */
class BookmarkParseCollector(private val collector: FlowCollector<List<Bookmark>>) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        // Parsing runs in the collecting coroutine, on whatever dispatcher collects this flow.
        val parsedJson = BrowserViewModel.parseBookmarks(value)
        collector.emit(parsedJson)
    }
}
