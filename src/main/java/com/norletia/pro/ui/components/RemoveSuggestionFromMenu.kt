/*
 * Takes the same steps as RemoveSuggestion: it removes the item from PersonalSuggest, then bumps
 * the removedRev counter so its readers see the change.
 */
package com.norletia.pro.ui.components

import androidx.compose.runtime.MutableState

import com.norletia.pro.search.PersonalSuggest
import com.norletia.pro.search.Suggest

class RemoveSuggestionFromMenu(private val item: Suggest.Item, private val removedRev: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        PersonalSuggest.remove(item)
        removedRev.value++
    }
}
