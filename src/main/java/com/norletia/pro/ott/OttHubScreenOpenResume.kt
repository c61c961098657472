/*
 * Click handler that passes the resume point's url to onOpen.
 */
package com.norletia.pro.ott

/** Open a resume point. */
class OttHubScreenOpenResume(
    private val onOpen: (String) -> Unit,
    private val r: OttHub.Resume
) : () -> Unit {
    override fun invoke() { onOpen(r.url) }
}
