/*
 * Empties the category pick, and Apply then saves "top" in its place.
 */
package com.norletia.pro.home

import androidx.compose.runtime.MutableState

internal class ClearCategoriesAction(private val cats: MutableState<Set<String>>) : () -> Unit {
    override fun invoke() { cats.value = emptySet() }
}
