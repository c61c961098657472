package com.norletia.pro.ui.components


/**
 * Turns a per-item key function into an index-based one by looking up items[i], which throws for
 * an out-of-range index.
 */
internal class ItemKeyAt(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override operator fun invoke(i: Int): Any {
        return key(items[i])
    }

}
