/*
 * Returns the channel's languages list directly as its keys.
 */
package com.norletia.pro.aviantv

object LanguageKeys : (Channel) -> List<String> {
    override fun invoke(channel: Channel) = channel.languages
}
