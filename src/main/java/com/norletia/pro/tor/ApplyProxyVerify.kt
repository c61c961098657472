/*
 * Forwards the given port to Tor.verify and suspends until that call returns.
 */
package com.norletia.pro.tor

suspend fun applyProxyVerify(port: Int) {
    Tor.verify(port)
}
