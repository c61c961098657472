package com.norletia.pro.downloads

import com.norletia.pro.browser.NavPolicy

/** Whether [u] is an ad host per [NavPolicy.isAdHost]; false if the check throws. */
internal object AdHostCheck : (String) -> Boolean {
    /**
     * Any exception from the check counts as not an ad host.
     */
    override fun invoke(u: String): Boolean =
        try { NavPolicy.isAdHost(u) } catch (_: Throwable) { false }
}
