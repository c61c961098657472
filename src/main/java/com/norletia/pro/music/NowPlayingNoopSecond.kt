/*
 * A second empty callback, also with no effect and no state.
 */
package com.norletia.pro.music

private object NowPlayingNoopSecond : () -> Unit {
    override fun invoke() {
    }
}
