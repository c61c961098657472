package com.norletia.pro.tor

/** True when Tor is `ready`, or when Tor failed (error set) with full
 *  progress and the summary "Not via Tor". */
internal fun isReadyStatus(s: Tor.Status): Boolean =
    s.ready || (s.error != null && s.progress >= 100 && s.summary == "Not via Tor")
