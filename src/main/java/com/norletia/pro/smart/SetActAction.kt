/*
 * Click handler that sets the act state to its fixed value a.
 */
package com.norletia.pro.smart

import androidx.compose.runtime.MutableState

internal class SetActAction(private val a: String, private val act: MutableState<String>) :
    () -> Unit {
    override operator fun invoke() {
        act.value = a
    }
}
