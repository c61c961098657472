/*
 * Change handler that writes each new string it receives into tg.
 */
package com.norletia.pro.smart

import androidx.compose.runtime.MutableState

internal class SetTgAction(private val tg: MutableState<String>) : (String) -> Unit {
    override operator fun invoke(it: String) {
        tg.value = it
    }
}
