/*
 * Callable handler that turns the all-types flag on and closes the menu together.
 */
package com.norletia.pro.filedrop

class AllTypesOnHandler(
    private val allTypesState: androidx.compose.runtime.MutableState<Boolean>,
    private val menuState: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        allTypesState.value = true
        menuState.value = false
    }
}
