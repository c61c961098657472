/*
 * Flips NextGen.clock24 by passing its negation to NextGen.updateClock24.
 */
package com.norletia.pro.nextgen

private object ToggleClock24 : () -> Unit {
    override fun invoke() {
        NextGen.updateClock24(((!NextGen.clock24)))
    }
}
