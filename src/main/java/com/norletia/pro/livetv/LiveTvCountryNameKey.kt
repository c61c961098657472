/*
 * Channel key: its country's indexed name, else the raw country code.
 */
package com.norletia.pro.livetv

class LiveTvCountryNameKey(val idx: LiveTv.Index?) : (LiveTv.Channel) -> kotlin.Comparable<*> {
    override fun invoke(it: LiveTv.Channel) = idx?.countryName?.get(it.country)?.name ?: it.country
}
