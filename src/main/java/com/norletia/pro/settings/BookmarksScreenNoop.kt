package com.norletia.pro.settings

/**
 * Single stateless instance, so every use shares one callback object.
 */
internal object BookmarksScreenNoop : () -> Unit {
    // Intentionally does nothing.
    override fun invoke() {}
}
