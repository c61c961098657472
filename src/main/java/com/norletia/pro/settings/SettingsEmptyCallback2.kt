package com.norletia.pro.settings

/**
 * A no-op callback, so calling it changes no state.
 */
private object SettingsEmptyCallback2 : () -> Unit {
    override fun invoke() {}
}
