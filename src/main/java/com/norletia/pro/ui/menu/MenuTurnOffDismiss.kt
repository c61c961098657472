/*
 * The dismiss action: it clears MenuOn.confirm and does nothing else.
 */
package com.norletia.pro.ui.menu

internal object MenuTurnOffDismiss : () -> Unit {
    override fun invoke() {
        MenuOn.confirm = null
    }
}
