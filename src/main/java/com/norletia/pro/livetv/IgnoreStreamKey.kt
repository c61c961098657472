package com.norletia.pro.livetv

/** Default status lookup: no status is known for any stream. */
private object IgnoreStreamKey : (String) -> Nothing? {
    /**
     * Returns null for every key, so no stream has a status.
     */
    override fun invoke(it: String) = null
}
