/*
 * Passes the given port to Tor.applyProxy and returns its result unchanged.
 */
package com.norletia.pro.tor

private fun pollLoopApply(port: Int) = Tor.applyProxy(port)
