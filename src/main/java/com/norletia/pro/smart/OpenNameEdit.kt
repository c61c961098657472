/*
 * Callable that starts name editing by setting the shared flag to true.
 */
package com.norletia.pro.smart

import androidx.compose.runtime.MutableState

private class OpenNameEdit(private val nameEdit: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        nameEdit.value = true
    }
}
