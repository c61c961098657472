package com.norletia.pro.ui.navigation

import com.norletia.pro.radio.RadioUi

/** Close the radio dialog (lambda-hoist). */
object CloseRadioAction : () -> Unit {
    /**
     * Only the open flag flips; no other RadioUi state is reset here.
     */
    override fun invoke() { RadioUi.open = false }
}
