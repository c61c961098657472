/*
 * Turns a list index into the key of the engine at that position in items.
 */
package com.norletia.pro.ui.components

import com.norletia.pro.data.model.SearchEngine

class KeyedEngineAt(private val key: (SearchEngine) -> Any, private val items: List<SearchEngine>) : Function1<Int, Any> {
    override fun invoke(it: Int): Any = key(items[it])
}
