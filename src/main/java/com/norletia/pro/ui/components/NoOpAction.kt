/*
 * Zero-argument callback whose invocation does nothing.
 */
package com.norletia.pro.ui.components

/** Ação vazia. */
internal object NoOpAction : () -> Unit {
    override fun invoke() {
    }
}
