/*
 * Maps an engine to its id, for use as a list item key.
 */
package com.norletia.pro.ui.components

import com.norletia.pro.data.model.SearchEngine

internal object EngineIdKey : Function1<SearchEngine, Any> {
    override fun invoke(it: SearchEngine): Any = it.id
}
