/*
 * Returns the channel's categories list directly as its keys, unfiltered.
 */
package com.norletia.pro.aviantv

object CategoryKeys : (Channel) -> List<String> {
    override fun invoke(channel: Channel) = channel.categories
}
