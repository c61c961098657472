/*
 * Builds a lazy-list key from the current sort mode, the section and the engine id. The same
 * engine gets distinct keys in different sections, and its key changes when the sort mode changes.
 */
package com.norletia.pro.ui.components

import androidx.compose.runtime.MutableState

import com.norletia.pro.data.model.SearchEngine


internal class EngineItemKey(
    private val section: String,
    private val sortMode: MutableState<String>,
) : Function1<SearchEngine, Any> {
    override operator fun invoke(el: SearchEngine): Any {
        // For sort mode "az", section "Web" and id "x", the key is "e_az_Web_x".
        return "e_" + sortMode.value + "_" + section + "_" + el.id
    }

}
