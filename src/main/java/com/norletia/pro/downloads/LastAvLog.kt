/*
 * Exposes YtAudio.lastAvLog as a no-argument function, read afresh on each call.
 */
package com.norletia.pro.downloads

import com.norletia.pro.music.YtAudio

internal object LastAvLog : () -> List<String> { override fun invoke(): List<String> = YtAudio.lastAvLog }
