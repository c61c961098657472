package com.norletia.pro.ui.components

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.openFloatingSearch

/** Ação sem argumentos que abre a pesquisa flutuante sem pré-preenchimento. */
internal class OpenFloatingSearchAltAction(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() {
        // Same call as OpenFloatingSearchAction, with prefill always off.
        vm.openFloatingSearch(false)
    }
}
