package com.norletia.pro.ui.components

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.openFloatingSearch

/** Ação sem argumentos que abre a pesquisa flutuante sem pré-preenchimento. */
internal class OpenFloatingSearchAction(private val vm: BrowserViewModel) : () -> Unit {
    /**
     * Takes no arguments, so it fits any () -> Unit callback slot.
     */
    override fun invoke() {
        vm.openFloatingSearch(false)
    }
}
