/*
 * Wraps the channel's single source in a list, giving exactly one key.
 */
package com.norletia.pro.aviantv

object SourceKeys : (Channel) -> List<String> {
    override fun invoke(channel: Channel) = listOf(channel.source)
}
