/*
 * Adapts LiveTv.parseCountries into a Reader-to-country-list function bound to one LiveTv.
 */
package com.norletia.pro.livetv

import java.io.Reader

class LiveTvCountriesParser(val receiver: LiveTv) : (Reader) -> List<LiveTv.Country> {
    override fun invoke(it: Reader) = receiver.parseCountries(it)
}
