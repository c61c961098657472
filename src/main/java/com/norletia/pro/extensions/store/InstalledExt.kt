/*
 * Holds one installed extension's settings and decides per URL host whether it may run, with
 * blocked sites taking priority.
 */
package com.norletia.pro.extensions.store

import java.io.File

/** Installed extension state. */
data class InstalledExt(
    val id: String,
    val manifest: ExtManifest,
    val dir: File,
    val enabled: Boolean = true,
    val bundled: Boolean = false,
    val siteMode: String = "all", // "all" | "list"
    val allowSites: List<String> = emptyList(),
    val blockedSites: List<String> = emptyList(),
    val incognito: Boolean = false,
    val installedAt: Long = 0L,
) {
    /** Does this extension run on [url] for its host? */
    fun siteAllowed(url: String): Boolean {
        val host = ExtStore.host(url)
        // Blocked entries are checked first, so a host on both lists is refused.
        for (b in blockedSites) if (ExtStore.hostMatch(host, b)) return false
        // Any siteMode other than "list" allows every unblocked host.
        if (siteMode == "list") return allowSites.any { ExtStore.hostMatch(host, it) }
        return true
    }
}
