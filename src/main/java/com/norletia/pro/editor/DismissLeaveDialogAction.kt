/*
 * Sets the leave-confirmation state to false on each invocation, with no other effect.
 */
package com.norletia.pro.editor

import androidx.compose.runtime.MutableState

internal class DismissLeaveDialogAction(private val confirmLeave: MutableState<Boolean>): () -> Unit{
    override fun invoke(){
        confirmLeave.value = false
    }
}
