/*
 * Builds the titled engine sections for a picker on Dispatchers.Default and stores them as the
 * produced state value. A non-blank filter returns a single "Results" section of search hits.
 * Otherwise, sort mode "az" gives an alphabetical list and "type" groups engines by type. Any
 * other mode ranks a pool of working engines by usage and country.
 */
package com.norletia.pro.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import com.norletia.pro.data.model.EngineRanking
import com.norletia.pro.data.model.EngineTypes
import com.norletia.pro.data.model.SearchEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun ProduceStateScope<List<Pair<String, List<SearchEngine>>>>.enginePickerSections(
    usage: Map<String, Int>,
    country: String,
    filter: MutableState<String>,
    sortMode: MutableState<String>,
) {
    value = withContext(Dispatchers.Default) {
        if (filter.value.isNotBlank()) {
            val q = filter.value
            val hits = EngineRanking.search(EngineRanking.working, q).take(400)
            return@withContext listOf("Results" to hits)
        }

        // Unrecognised sort modes fall through to the ranked sections below.
        when (sortMode.value) {
            "az" -> return@withContext listOf("A–Z" to EngineTypes.pickerTop
                .sortedBy { e -> e.name.lowercase() })
            "type" -> return@withContext EngineTypes.byType().map { (t, list) -> t.label to list }
        }

        // This is the union of used ids, the country's top working ids and the global top list.
        val ctx = (usage.keys + EngineRanking.countryTop(
            country,
            EngineRanking.working.map { e -> e.id }.toSet()
        ) + EngineRanking.GLOBAL_TOP).toSet()
        val pickerIds = EngineTypes.pickerTop.map { e -> e.id }.toSet()
        // Working engines that are either picker favourites or relevant to usage/country
        val pool = EngineRanking.working.filter { e -> e.id in pickerIds || e.id in ctx }
        EngineRanking.sections(pool, country, usage)
    }
}
