package com.norletia.pro.radio

/**
 * Live registry of the stations currently playing.
 */
internal object RadioPlayback {
    @Volatile var current: Map<String, Radio.Station?> = emptyMap()
}
