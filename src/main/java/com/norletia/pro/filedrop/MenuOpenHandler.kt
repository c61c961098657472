/*
 * Callable handler that only opens the menu by setting its state true.
 */
package com.norletia.pro.filedrop

class MenuOpenHandler(
    private val menuState: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        menuState.value = true
    }
}
