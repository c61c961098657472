/*
 * Supplies the chip row of a horizontal lazy list as a function over LazyListScope. Chips are
 * emitted in fixed order: an optional last-results chip, one chip per quick engine, then an
 * all-sources chip. Each click reads the shared queryState when tapped and calls the view model.
 */
package com.norletia.pro.ui.components

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.toggleEnginePicker
import com.norletia.pro.browser.selectEngine
import com.norletia.pro.browser.openFloatingSearch
import com.norletia.pro.browser.showSearchResultsAgain
import com.norletia.pro.browser.searchWithEngine

/** Conteúdo da LazyRow de chips: últimos resultados, motores rápidos e todas as fontes. */
internal class LazyChipRow(
    private val state: BrowserUiState,
    private val vm: BrowserViewModel,
    private val queryState: MutableState<String>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyRow: LazyListScope) {
        // Shown only with stored results and a non-blank stored query; results with query "  "
        // give no chip.
        if (state.searchResults.isNotEmpty() && state.norletiaQuery.isNotBlank()) {
            lazyRow.item { Chip("↺ Last results", accent = false, onClick = {
                vm.openFloatingSearch(prefill = false)
                vm.showSearchResultsAgain()
            }) }
        }
        // Query vazia: só seleciona o motor; query preenchida: pesquisa directamente com esse motor.
        FloatingSearchOptions.quick.forEach { (name, id) ->
            lazyRow.item { Chip(name, accent = false, onClick = {
                val q = queryState.value.trim()
                if (q.isEmpty()) {
                    vm.selectEngine(id)
                    vm.toast("Search with $name")
                } else {
                    vm.openFloatingSearch(prefill = false)
                    // Searches the trimmed text, so "  cats " searches "cats", after the floating
                    // panel opens.
                    vm.searchWithEngine(id, q)
                }
            }) }
        }
        // Always the last chip; it opens the engine picker without changing the query.
        lazyRow.item { Chip("All sources ▸", accent = false, onClick = { vm.toggleEnginePicker(true) }) }
    }
}
