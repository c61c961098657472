package com.norletia.pro.tor

private class SocksWaiter(private val activity: TorBrowserActivity) : () -> Unit {
    override fun invoke() {
        activity.waitSocks(0)
    }
}
