/*
 * Parameterless callback object that hides the keyboard through NxtKb.hide.
 */
package com.norletia.pro.keyboard

object HideKeyboard : () -> Unit {
    override fun invoke() = NxtKb.hide()
}
