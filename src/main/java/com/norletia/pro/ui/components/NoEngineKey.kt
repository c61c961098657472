/*
 * Ignores its argument and returns null for any input.
 */
package com.norletia.pro.ui.components


object NoEngineKey : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
