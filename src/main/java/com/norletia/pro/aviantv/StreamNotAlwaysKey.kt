/*
 * Sort key that uses a stream's notAlways value as its Comparable.
 */
package com.norletia.pro.aviantv

private object StreamNotAlwaysKey : (Stream) -> Comparable<*> {
    override fun invoke(it: Stream) = it.notAlways
}
