/*
 * Wraps the channel's one country in a list, giving exactly one key.
 */
package com.norletia.pro.aviantv

object CountryKeys : (Channel) -> List<String> {
    override fun invoke(channel: Channel) = listOf(channel.country)
}
