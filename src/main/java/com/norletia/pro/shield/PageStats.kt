/*
 * Bundles one page's blocking and request counts with the sets of third-party and tracker hosts
 * seen.
 */
package com.norletia.pro.shield

/**
 * All fields default to empty or zero, so PageStats() gives a blank record.
 */
data class PageStats(
    val pageUrl: String = "",
    val ads: Int = 0,
    val trackers: Int = 0,
    val popups: Int = 0,
    val requests: Int = 0,
    val thirdPartyRequests: Int = 0,
    val thirdPartyHosts: Set<String> = emptySet(),
    val trackerHosts: Set<String> = emptySet(),
    val blockedResources: Int = 0,
    val dataSaverBlocked: Int = 0
)
