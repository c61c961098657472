/*
 * A stateless singleton callback that sets the NetWatch popout flag to false.
 */
package com.norletia.pro.offline

object ClosePopout : () -> Unit {
    override fun invoke() {
        NetWatch.popout = false
    }
}
