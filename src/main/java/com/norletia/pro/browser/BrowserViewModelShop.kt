package com.norletia.pro.browser

import androidx.lifecycle.viewModelScope
import com.norletia.pro.search.engine.SearchSession
import com.norletia.pro.search.engine.SearchTab
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// The Shopping screen's actions: query, stores, country, sort and the paged product search.

/** The shop search whose pages [loadMoreShop] appends; a new search replaces it. */
internal var BrowserViewModel.shopSession: SearchSession?
    get() = shopSessionRef as? SearchSession
    set(v) { shopSessionRef = v }

fun BrowserViewModel.setShopQuery(q: String) { _state.update { it.copy(shopQuery = q) } }

/** Stores searched (ids of ShopStores; empty = all). [live] reruns the search at once. */
fun BrowserViewModel.setEnabledStores(ids: Set<String>, live: Boolean = true) {
    _state.update { it.copy(shopStoresEnabled = ids) }
    if (live && _state.value.shopQuery.isNotBlank()) searchShop()
}

fun BrowserViewModel.setStoreCountry(code: String) {
    _state.update { it.copy(shopCountry = code) }
    if (_state.value.shopQuery.isNotBlank()) searchShop()
}

/** Re-sorts what is already shown; pages loaded later follow the same sort. */
fun BrowserViewModel.setStoreSort(key: String) {
    _state.update { it.copy(shopStoreSort = key, shopResults = sortShopResults(it.shopResults, key)) }
}

/** A new search over the chosen stores; the first page comes through [loadMoreShop]. */
fun BrowserViewModel.searchShop() {
    val s = _state.value
    val q = s.shopQuery.ifBlank { s.norletiaQuery }.trim()
    if (q.isEmpty()) return
    val session = SearchSession(q, SearchTab.SHOPPING, s.providerKeys, country = s.shopCountry.ifBlank { "IN" }, filters = s.shopStoresEnabled)
    shopSession = session
    _state.update { it.copy(shopQuery = q, shopResults = emptyList(), shopExhausted = false, shopError = null, shopLoadingMore = true) }
    viewModelScope.launch { loadMoreShop(session, this@searchShop) }
}

/** The next page of the current shop search, unless one is loading or the stores ran dry. */
fun BrowserViewModel.loadMoreShop() {
    val session = shopSession ?: return
    val s = _state.value
    if (s.shopLoadingMore || s.shopExhausted) return
    _state.update { it.copy(shopLoadingMore = true) }
    viewModelScope.launch { loadMoreShop(session, this@loadMoreShop) }
}
