/*
 * Suspends on Tor.verify for the given port and does nothing else.
 */
package com.norletia.pro.tor

suspend fun recheckVerify(port: Int) {
    Tor.verify(port)
}
