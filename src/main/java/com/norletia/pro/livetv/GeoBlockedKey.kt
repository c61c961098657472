package com.norletia.pro.livetv

/** Sort key: geo-blocked streams sort after the rest. */
private object GeoBlockedKey : (LiveTv.Stream) -> Comparable<*> {
    /**
     * Boolean key: false sorts first, so unblocked streams lead.
     */
    override fun invoke(it: LiveTv.Stream) = it.geoBlocked
}
