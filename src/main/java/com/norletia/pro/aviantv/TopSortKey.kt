/*
 * Sort key that returns the channel's own sortKey unchanged.
 */
package com.norletia.pro.aviantv

internal object TopSortKeyOrder : (Channel) -> Comparable<*> {
    override fun invoke(c: Channel): Comparable<*> = c.sortKey
}
