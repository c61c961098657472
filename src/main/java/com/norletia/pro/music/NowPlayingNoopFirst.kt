/*
 * Callback that does nothing when invoked and holds no state.
 */
package com.norletia.pro.music

private object NowPlayingNoopFirst : () -> Unit {
    override fun invoke() {
    }
}
