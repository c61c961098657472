/*
 * Boolean supplier that asks BackgroundMedia afresh on each call whether this tab id is playing.
 */
package com.norletia.pro.browser

import com.norletia.pro.media.BackgroundMedia

class TabPlayingCheck(
    private val tabId: String
) : () -> Boolean {
    override fun invoke(): Boolean = BackgroundMedia.isTabPlaying(tabId)
}
