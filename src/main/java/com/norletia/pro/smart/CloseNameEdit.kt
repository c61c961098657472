/*
 * Callable that ends name editing by setting the shared flag to false.
 */
package com.norletia.pro.smart

import androidx.compose.runtime.MutableState

internal class CloseNameEdit(private val nameEdit: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        nameEdit.value = false
    }
}
