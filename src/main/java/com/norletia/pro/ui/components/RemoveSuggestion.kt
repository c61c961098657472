/*
 * Deletes a personal suggestion, then increments removedRev so composables that read that counter
 * are notified of the change.
 */
package com.norletia.pro.ui.components

import androidx.compose.runtime.MutableState

import com.norletia.pro.search.PersonalSuggest
import com.norletia.pro.search.Suggest

class RemoveSuggestion(private val item: Suggest.Item, private val removedRev: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        PersonalSuggest.remove(item)
        removedRev.value++
    }
}
