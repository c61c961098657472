/*
 * Keeps a raw channel only if open, not blocklisted, and either non-adult or accepted by
 * LiveTv.legalAdult.
 */
package com.norletia.pro.livetv

class LiveTvBlockedChannelFilter(val blocked: Set<String>) : (LiveTv.RawChannel) -> Boolean {
    override fun invoke(it: LiveTv.RawChannel) = !it.closed && it.id !in blocked && (!it.nsfw && "xxx" !in it.categories || LiveTv.legalAdult(it, blocked))
}
