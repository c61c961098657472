/*
 * Selects every entry of NewsSources.categories, with duplicates collapsed by toSet.
 */
package com.norletia.pro.home

import androidx.compose.runtime.MutableState

internal class SelectAllCategoriesAction(private val cats: MutableState<Set<String>>) : () -> Unit {
    override fun invoke() { cats.value = NewsSources.categories.toSet() }
}
