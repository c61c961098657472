package com.norletia.pro.search

/** Default item content type: none. */
internal object NullItemKey : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all items share one type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
