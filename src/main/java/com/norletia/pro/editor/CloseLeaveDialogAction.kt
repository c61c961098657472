/*
 * Sets the leave-confirmation state to false each time it is invoked.
 */
package com.norletia.pro.editor

import androidx.compose.runtime.MutableState

internal class CloseLeaveDialogAction(private val confirmLeave: MutableState<Boolean>): () -> Unit{
    override fun invoke(){
        confirmLeave.value = false
    }
}
