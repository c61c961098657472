/*
 * Stateless callback that forwards each invocation to OnlineWeb.stop.
 */
package com.norletia.pro.music

private object OnlineStop : () -> Unit {
    override fun invoke() {
        OnlineWeb.stop()
    }
}
