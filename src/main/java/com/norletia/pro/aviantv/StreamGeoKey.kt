/*
 * Sort key that uses a stream's geo value as its Comparable.
 */
package com.norletia.pro.aviantv

private object StreamGeoKey : (Stream) -> Comparable<*> {
    override fun invoke(it: Stream) = it.geo
}
