/*
 * Sort key that negates streamQuality capped at 1080, so higher quality sorts first: 2160 and 1080
 * both give -1080, and 720 gives -720.
 */
package com.norletia.pro.aviantv

private object StreamQualityKey : (Stream) -> Comparable<*> {
    override fun invoke(it: Stream) = -minOf(streamQuality(it), 1080)
}
