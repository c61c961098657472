/*
 * Action that calls waitSocks on the activity with an argument of zero.
 */
package com.norletia.pro.tor

internal class SocksWaiter(private val activity: TorBrowserActivity) : () -> Unit {
    override fun invoke() {
        activity.waitSocks(0)
    }
}
