/*
 * Stream count negated, so an ascending sort puts channels with the most streams first.
 */
package com.norletia.pro.aviantv

internal object TopStreamCountOrder : (Channel) -> Comparable<*> {
    override fun invoke(c: Channel): Comparable<*> = -c.streams.size
}
