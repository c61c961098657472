package com.norletia.pro.nextgen

private class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
        (Int) -> Any? {
    /**
     * The same index rule as keys applies; out-of-range indexes throw.
     */
    override fun invoke(it: Int) = contentType(items[it])
}
