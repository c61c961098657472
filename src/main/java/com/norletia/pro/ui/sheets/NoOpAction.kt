/*
 * A shared callback that does nothing, for slots that need a function.
 */
package com.norletia.pro.ui.sheets

internal object NoOpAction : () -> Unit {
    override fun invoke() {}
}
