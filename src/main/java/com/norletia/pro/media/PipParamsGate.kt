package com.norletia.pro.media

// Decides whether new PiP params need to be pushed, and which source-rect hint to use.
object PipParamsGate {

    data class Sig(val aspectW: Int, val aspectH: Int, val playing: Boolean, val autoEnter: Boolean, val hint: List<Int>?)

    /**
     * The hint list is compared by contents, so an identical rect list doesn't count as a change.
     */
    fun shouldSet(last: Sig?, next: Sig): Boolean = last != next

    fun hint(floating: Boolean, frozen: List<Int>?, fresh: List<Int>?): List<Int>? =
        if (floating) frozen else fresh
}
