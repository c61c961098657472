package com.norletia.pro.ott

/** Always returns null, whatever the item. */
object OttHubScreenDefaultKey : (Any?) -> Any? {
    /**
     * Never inspects the item, so any value, including null, gives null.
     */
    override fun invoke(item: Any?) = null
}
