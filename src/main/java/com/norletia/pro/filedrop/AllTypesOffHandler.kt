/*
 * Callable handler that turns the all-types flag off and closes the menu together.
 */
package com.norletia.pro.filedrop

class AllTypesOffHandler(
    private val allTypesState: androidx.compose.runtime.MutableState<Boolean>,
    private val menuState: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        allTypesState.value = false
        menuState.value = false
    }
}
