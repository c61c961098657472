/*
 * Hides the dialog driven by showPro by setting that flag false.
 */
package com.norletia.pro.media

internal class HideProDialogAction(private val showPro: androidx.compose.runtime.MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showPro.value = false }
}
