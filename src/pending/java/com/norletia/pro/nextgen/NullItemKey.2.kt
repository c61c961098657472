package com.norletia.pro.nextgen

// Default lazy-list content type: none
internal object NullItemKey : (Any?) -> Any? {
    /**
     * Returns null for every item, so no item gets a content type of its own.
     */
    override fun invoke(p1: Any?): Any? = null
}
