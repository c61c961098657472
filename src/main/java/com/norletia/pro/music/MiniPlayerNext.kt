/*
 * Stateless callback that forwards each invocation to MusicEngine.next.
 */
package com.norletia.pro.music

internal object MiniPlayerNext : () -> Unit {
    override fun invoke() {
        MusicEngine.next()
    }
}
