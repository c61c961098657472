/*
 * Adapts LiveTv.parseFeedLanguages into a Reader-to-map function bound to one LiveTv.
 */
package com.norletia.pro.livetv

import java.io.Reader

class LiveTvFeedLanguagesParser(val receiver: LiveTv) : (Reader) -> Map<String, List<String>> {
    override fun invoke(it: Reader) = receiver.parseFeedLanguages(it)
}
