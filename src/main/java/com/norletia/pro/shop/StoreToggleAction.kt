package com.norletia.pro.shop

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.setEnabledStores
import com.norletia.pro.search.engine.ShopStores

/** Checkbox tambah/buang kedai dari set kedai aktif. on=true → buang dari set, else tambah. */
private class StoreToggleAction(
    private val enabled: Set<String>,
    private val stores: List<ShopStores.Store>,
    private val vm: BrowserViewModel,
    private val on: Boolean,
    private val s: ShopStores.Store,
) : () -> Unit {
    override fun invoke() {
        // set kosong = semua kedai; sentinel __none__ dibuang sebelum ubah
        val cur = if (enabled.isEmpty()) stores.map { it.id }.toSet() else enabled - "__none__"
        // An empty set means every store, so unchecking "a" among stores a, b, c stores {b, c}.
        val next = if (on) cur - s.id else cur + s.id
        vm.setEnabledStores(next)
    }
}
