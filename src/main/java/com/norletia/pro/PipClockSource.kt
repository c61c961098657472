package com.norletia.pro

import com.norletia.pro.media.PipStream
import com.norletia.pro.music.WebSync

/** Supplies the PiP stream's clock. */
internal object PipClockSource : (() -> WebSync.Web?) {
    /**
     * Reads the stream clock on every call; a null clock is passed through.
     */
    override fun invoke(): WebSync.Web? = PipStream.clock()
}
