/*
 * Stateless callback that forwards each invocation to OnlineWeb.toggle.
 */
package com.norletia.pro.music

private object OnlineToggle : () -> Unit {
    override fun invoke() {
        OnlineWeb.toggle()
    }
}
