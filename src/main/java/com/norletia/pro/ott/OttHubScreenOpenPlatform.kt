/*
 * Click handler that passes the platform's url to the onOpen callback.
 */
package com.norletia.pro.ott

/** Open a platform tile. */
class OttHubScreenOpenPlatform(
    private val onOpen: (String) -> Unit,
    private val p: OttHub.Platform
) : () -> Unit {
    override fun invoke() { onOpen(p.url) }
}
