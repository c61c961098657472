package com.norletia.pro.ui.theme

/**
 * Process-wide "open the theme picker" hook, so any branded surface can trigger
 * it; call sites invoke [go] when it is set.
 */
object BrandClick {
    /**
     * Lets Java read and set the hook as static getGo/setGo without INSTANCE. Null means no picker
     * is attached; one handler only, so assigning replaces the previous one.
     */
    @JvmStatic
    var go: (() -> Unit)? = null
}
