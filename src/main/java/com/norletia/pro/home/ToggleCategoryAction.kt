/*
 * Stores flip of the current category set and this code, and an empty result becomes "top" on
 * Apply.
 */
package com.norletia.pro.home

import androidx.compose.runtime.MutableState

internal class ToggleCategoryAction(
    private val code: String,
    private val cats: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() { cats.value = flip(cats.value, code) }
}
